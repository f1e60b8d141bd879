/*
 * Robolectric UI tests that drive the account flows through the real MainActivity by way of
 * `AppRule`. Each test makes a fresh email with `Panel.newEmail`, so no two tests share an
 * account. Setup that is not under test, such as registering, buying a plan or changing a
 * password, goes straight to the panel through `Panel` and `XboardApi`. Steps that are under test
 * go through the UI. Email codes are read back from the panel with `Panel.code` once the app has
 * asked for them.
 */
package com.example.myvpn

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Starts the panel and resets shared app state before the activity launches.
     */
    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    /** Sends the code from the open reset dialog and sets the new password with it. */
    private fun setPasswordInTheResetDialog(email: String, password: String) {
        app.click("发送验证码")
        // "重新发送" appears only after the send request has returned, so the code exists before
        // `Panel.code` reads it.
        app.waitFor("重新发送", substring = true)
        ui.onNodeWithText("验证码").performTextInput(Panel.code(email))
        ui.onNodeWithText("新密码").performTextInput(password)
        ui.onNodeWithText("确认新密码").performTextInput(password)
        app.click("重置密码")
    }

    /**
     * Registers through the form with a code and an invite code, and expects to end up logged in
     * with no plan.
     */
    @Test fun registerWithAnEmailCodeEndsLoggedIn() {
        val email = Panel.newEmail()
        app.tab("我的")
        app.click("还没有账号？点此注册")
        ui.onNodeWithText("邮箱地址").performTextInput(email)
        ui.onNodeWithText("密码").performTextInput("secret123")
        ui.onNodeWithText("确认密码").performTextInput("secret123")
        app.click("发送验证码")
        // The acknowledgement is awaited before reading the code, for the same reason as in the
        // reset helper.
        app.waitFor("发送请求已受理", substring = true)
        ui.onNodeWithText("邮箱验证码").performTextInput(Panel.code(email))
        ui.onNodeWithText("邀请码（若无可省略）").performTextInput("FRIEND")
        app.click("创建账号")
        app.waitFor("用户：$email")
        ui.onNodeWithText("到期日期：未开通").assertExists()
    }

    @Test fun logInShowsThePanelsMessageForAWrongPassword() {
        // The account is registered through the API, so only the login form is exercised here.
        val email = Panel.newEmail().also { Panel.register(it) }
        app.tab("我的")
        ui.onNodeWithText("邮箱地址").performTextInput(email)
        ui.onNodeWithText("密码").performTextInput("wrong-password")
        app.click("登录")
        app.waitFor("邮箱或密码错误")
        // A refused login leaves no token behind.
        assertNull(app.account.token)
    }

    @Test fun forgotPasswordSetsANewOneAndReturnsToLogin() {
        val email = Panel.newEmail().also { Panel.register(it) }
        app.tab("我的")
        ui.onNodeWithText("邮箱地址").performTextInput(email)
        app.click("忘记密码？")
        setPasswordInTheResetDialog(email, "newpass99")
        app.waitFor("密码已重置，请使用新密码登录")
        // After the reset the login form keeps the email, so only the password is typed again.
        ui.onNodeWithText(email).assertExists()
        ui.onNodeWithText("密码").performTextInput("newpass99")
        app.click("登录")
        app.waitFor("用户：$email")
    }

    @Test fun accountTabShowsTheSubscriptionAndRefreshesIt() {
        val email = Panel.newEmail()
        val token = Panel.register(email)
        app.logIn(email)
        app.tab("我的")
        app.waitFor("到期日期：未开通")
        // The plan is bought behind the app's back, so the tab shows it only after the refresh
        // below.
        Panel.buyAndPayFastPlan(token)
        app.click("刷新账户信息")
        // Matches any expiry date that starts with "20" rather than one fixed date.
        app.waitFor("到期日期：20", substring = true)
        ui.onNodeWithText("流量：0%").assertExists()
        assertEquals("Fast", app.account.profile!!.getJSONObject("plan").getString("name"))
        // The card's own 修改密码 opens its password panel; 确认 there shows the old/new pair.
        ui.onAllNodesWithText("修改密码")[0].performClick()
        app.click("确认")
        ui.onNodeWithText("旧密码").assertExists()
    }

    @Test fun changePasswordFromOtherSettingsLogsOut() {
        val email = Panel.newEmail().also { Panel.register(it) }
        app.logIn(email)
        app.tab("我的")
        // Index 1 is the settings row; index 0 belongs to the account card used in the previous
        // test.
        ui.onAllNodesWithText("修改密码")[1].performScrollTo().performClick()
        setPasswordInTheResetDialog(email, "changed123")
        // The login form's forgot-password link showing is taken as the sign of logout.
        app.waitFor("忘记密码？")
        assertEquals("密码已修改，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(app.account.token)
    }

    @Test fun logOutClearsTheSessionAndTheNodes() {
        val email = Panel.newEmail()
        Panel.buyAndPayFastPlan(Panel.register(email))
        app.logIn(email)
        // Waits for the paid plan's nodes so that logout has a real list to clear.
        ui.waitUntil(15_000) { VpnServers.all.any { it.available } }
        app.tab("我的")
        app.click("退出登录")
        app.waitFor("忘记密码？")
        assertNull(app.account.token)
        // After logout only the default server remains.
        assertEquals(listOf(VpnServers.default), VpnServers.all)
    }

    @Test fun anExpiredSessionLogsOutWithTheMessage() {
        val email = Panel.newEmail().also { Panel.register(it) }
        app.logIn(email)
        // The password is reset directly on the panel, and the test then expects the app's
        // existing token to be refused.
        XboardApi.request("passport/auth/forget", fields = mapOf("email" to email, "email_code" to Panel.sendCode(email), "password" to "another123"))
        app.tab("我的")
        app.click("刷新账户信息")
        app.waitFor("登录已失效，请重新登录")
        assertNull(app.account.token)
    }
}
