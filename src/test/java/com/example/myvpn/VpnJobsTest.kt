/*
 * Drives the Compose screens under Robolectric by their visible labels, against the stub panel:
 * refreshing and choosing nodes, connecting and disconnecting, and the failure and refused-consent
 * messages. AppRule gives each test the activity, the Compose rule, the running service and
 * helpers such as tab, click and waitFor. connect() is the shared step: it grants notification
 * permission and pre-approves VPN consent, presses the connect button, then waits for Connected.
 */
package com.example.myvpn

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import vpn.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    private fun names() = VpnServers.all.map { it.name }

    /**
     * Top edge of the one node showing exactly this text, in root coordinates, so a smaller value
     * is higher on screen; it fails when the text matches no node or several.
     */
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun connect() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A null prepare result makes Robolectric's VpnService.prepare report consent as already
        // given, so the click starts the service without opening the consent screen.
        ShadowVpnService.setPrepareResult(null)
        app.onClickLabel("打开 VPN").performClick()
        app.waitForStatus(MyVpnService.Status.Connected)
    }

    /**
     * Walks the refresh button through three states: logged out; logged in without a plan, where
     * the subscription offers no usable node and the failure text shows; and after paying, when
     * three nodes load in this order and no failure text is left.
     */
    @Test fun refreshNodesFromTheNodesTab() {
        app.tab("节点")
        ui.onNodeWithText("⟳").performClick()
        app.waitFor("请到「我的」登录账号后获取线路。")
        val email = Panel.newEmail()
        val token = Panel.register(email)
        app.logIn(email)
        app.waitFor("线路加载失败，请检查网络后点击刷新线路。")
        Panel.buyAndPayFastPlan(token)
        ui.onNodeWithText("⟳").performClick()
        app.waitFor("香港 01")
        assertEquals(listOf("香港 01", "日本 东京", "Singapore 02"), names())
        ui.onAllNodesWithText("线路加载失败", substring = true).fetchSemanticsNodes().isEmpty().let(::assertTrue)
    }

    // A taller screen, so the picker's list shows every node.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun chooseANodeOnTheNodesTabAndInTheHomePicker() {
        app.logInWithNodes()
        app.tab("节点")
        // The search must hide the Hong Kong node before the Tokyo one is picked.
        ui.onNodeWithText("搜索节点...").performTextInput("日本")
        app.waitFor("日本 东京")
        assertTrue(ui.onAllNodesWithText("香港 01").fetchSemanticsNodes().isEmpty())
        app.click("日本 东京")
        app.tab("首页")
        app.waitFor("日本 东京")
        app.click("日本 东京")
        ui.onNodeWithContentDescription("按名称排序节点").performClick()
        // Compares laid-out positions, so the name sort must put Singapore 02 above 香港 01.
        assertTrue(top("Singapore 02") < top("香港 01"))
        app.click("自动连接")
        ui.onNodeWithText("Smart").assertExists()
        app.click("自动连接")
        app.click("香港 01")
        app.waitFor("已选择")
        // The home card and the selector row both name the chosen node.
        assertEquals(2, ui.onAllNodesWithText("香港 01").fetchSemanticsNodes().size)
    }

    @Test fun connectOpensTheTunAndShowsTheOngoingNotification() {
        app.logInWithNodes()
        connect()
        app.waitFor("已连接")
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnServiceBuilder.last!!.addresses)
        // single() also proves the service posted exactly one notification.
        val notification = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("已连接", notification.extras.getString("android.text"))
        assertEquals("断开", notification.actions.single().title)
        // While connected, the nodes tab shows the switch-blocking hint and disables node rows
        // such as 日本 东京.
        app.tab("节点")
        app.waitFor("断开 VPN 后可切换节点")
        ui.onNodeWithText("日本 东京").assertIsNotEnabled()
        app.tab("首页")
        app.onClickLabel("关闭 VPN").performClick()
        app.waitForStatus(MyVpnService.Status.Disconnected)
    }

    @Test fun disconnectFromTheNotificationAndAFailedStart() {
        app.logInWithNodes()
        connect()
        val action = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single().actions.single()
        // Sends the intent saved in the notification's disconnect action back to the service as a
        // new start command, standing in for a tap on 断开.
        app.service!!.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 3)
        app.waitForStatus(MyVpnService.Status.Disconnected)
        app.waitFor("未连接")
        // Clearing the nodes disables the connect button, so the failed start is reached through
        // requestConnection with a node whose config is an empty JSON object.
        VpnServers.clear()
        app.onClickLabel("打开 VPN").assertIsNotEnabled()
        app.activity.requestConnection(VpnServer("gone", "已下线", "", "VPN", config = "{}"))
        app.waitForStatus(MyVpnService.Status.Failed)
        app.waitFor("连接失败")
    }

    @Test fun refusedConsentShowsTheMessage() {
        app.logInWithNodes()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.onClickLabel("打开 VPN").performClick()
        ui.waitForIdle()
        // The consent request is read off the activity and answered with RESULT_CANCELED, which
        // must bring up the refused-permission message.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        app.waitFor("未授予 VPN 权限。")
    }
}
