/*
 * UI tests of the settings rows on the "我的" tab, each run as a freshly registered and logged-in
 * account. They cover the update check and its dialogs, the saved theme and language, the info
 * rows that open dialogs or other apps, and the refusal to switch node mode while a VPN is up.
 * Tests that change panel data restore it in a finally block so that other tests see the defaults.
 */
package com.example.myvpn

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    private fun logInToSettings() {
        app.logIn(Panel.newEmail().also { Panel.register(it) })
        app.tab("我的")
    }

    /**
     * No update notice should appear after login: the start-up check only ever shows a newer
     * release.
     */
    @Test fun updateCheckIsQuietAtStartAndShowsANewerRelease() {
        logInToSettings()
        assertTrue(ui.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty())
        app.click("检查更新")
        app.waitFor("当前已是最新版本")
        app.click("确定")
        // Version code 2 is served as newer than the installed build; the previous release is kept
        // so that it can be restored.
        val served = Panel.setRelease(JSONObject("""{"versionCode":2,"versionName":"1.1.0","apkUrl":"https://site.example/myvpn-1.1.0.apk","description":"修复连接问题","minSdk":26}"""))
        try {
            app.click("检查更新")
            app.waitFor("发现新版本 v1.1.0")
            app.waitFor("修复连接问题")
            app.click("前往下载")
            assertEquals("https://site.example/myvpn-1.1.0.apk", app.openedIntent().dataString)
            // From here on, Robolectric throws when no activity can handle an intent, so the
            // second download attempt fails and shows the notice.
            shadowOf(app.activity.application).checkActivities(true)
            app.click("检查更新")
            app.click("前往下载")
            app.waitFor("无法打开下载链接，请稍后重试")
        } finally {
            // Restores the served release even if an assertion above failed.
            Panel.setRelease(served)
        }
    }

    @Test fun appearanceAndLanguageAreSavedAndApplied() {
        logInToSettings()
        ui.onNodeWithContentDescription("深色模式").performScrollTo().performClick()
        // Recreation shows that the dark mode was saved and reloaded, not only kept in memory.
        ui.activityRule.scenario.recreate()
        ui.waitForIdle()
        assertEquals("dark", AppAppearance.mode)
        // In dark mode the status bar icons are not drawn for a light background.
        assertFalse(WindowCompat.getInsetsController(app.activity.window, app.activity.window.decorView).isAppearanceLightStatusBars)
        app.tab("我的")
        app.click("语言")
        app.click("简体中文")
        // The language choice is saved in the same "appearance" preferences file as the theme
        // mode.
        assertEquals("简体中文", app.activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("language", null))
    }

    @Test fun infoRowsExplainAndOpenTheirLinks() {
        logInToSettings()
        app.click("帮助中心")
        app.waitFor("连接：在首页选择节点", substring = true)
        app.click("好的")
        app.click("在线客服")
        app.click("打开频道")
        assertEquals("https://t.me/example_channel", app.openedIntent().dataString)
        app.click("错误报告")
        val share = app.openedIntent()
        // The error report is shared through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        app.click("关于")
        app.waitFor("关于示例应用")
        app.click("好的")
        app.click("IPv6")
        app.waitFor("当前功能正在开发中")
        app.click("好")
        app.tab("首页")
        app.click("消息")
        assertEquals("https://t.me/example_channel", app.openedIntent().dataString)
    }

    @Test fun automaticModeIsRefusedWhileConnected() {
        app.logInWithNodes()
        // The notification permission and a null prepare result let the service start without any
        // prompt.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        app.onClickLabel("打开 VPN").performClick()
        app.waitForStatus(MyVpnService.Status.Connected)
        app.tab("我的")
        // Clicks the toggle in the row labelled "星连".
        ui.onNode(isToggleable() and hasParent(hasText("星连"))).performScrollTo().performClick()
        app.waitFor("请先断开 VPN，再切换自动选择节点。")
        app.click("好")
        app.tab("首页")
        app.onClickLabel("关闭 VPN").performClick()
        // Disconnects so that the test ends with the service stopped.
        app.waitForStatus(MyVpnService.Status.Disconnected)
    }
}
