/*
 * Checks that the app opens on the home tab with all four dock labels visible while logged out. It
 * also checks that the "我的" tab shows the login form, recognised by its forgot-password link.
 */
package com.example.myvpn

import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val app = AppRule()

    @Test fun startsOnTheHomeTabAndOpensTheLoginFromTheDock() {
        listOf("欢迎使用", "未连接", "滑动连接", "首页", "节点", "商店", "我的").forEach { app.compose.onNodeWithText(it).assertExists() }
        app.tab("我的")
        app.compose.onNodeWithText("忘记密码？").assertExists()
    }
}
