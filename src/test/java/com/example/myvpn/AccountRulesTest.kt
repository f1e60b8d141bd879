/*
 * Checks AccountModel's input rules and XboardApi's error mapping without any UI, against the
 * panel started before each test. The first test shows that bad forms are refused before any
 * request: the error is set, `busy` and `token` stay unset, and no code countdown starts. The
 * second shows how the panel's refusals surface as exception types and messages.
 */
package com.example.myvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plain Robolectric runner with no activity; models are called directly.
 */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Before fun panel() = Panel.start()

    @Test fun formsAreRefusedBeforeAnyRequest() {
        val model = AccountModel()
        model.authenticate(false, "not-an-email", "password1", "", "")
        assertEquals("请输入有效邮箱及至少 8 位密码", model.error)
        model.authenticate(true, "a@example.com", "short", "123456", "")
        assertEquals("请输入有效邮箱及至少 8 位密码", model.error)
        model.sendCode(" @example.com")
        assertEquals("请先填写有效的邮箱地址", model.error)
        // A refused send starts no countdown.
        assertEquals(0, model.codeWait)
        model.resetPassword("a@example.com", " ", "password1") {}
        assertEquals("请输入有效邮箱、邮箱验证码和至少 8 位的新密码", model.error)
        assertFalse(model.busy)
        assertNull(model.token)
    }

    /**
     * A refusal with its panel message and a call with no token both throw IllegalStateException;
     * only an unknown token throws SecurityException, which is the case that ends a session.
     */
    @Test fun panelRefusalsBecomeMessagesAndA401WithATokenEndsTheSession() {
        val refused = assertThrows(IllegalStateException::class.java) {
            XboardApi.request("passport/auth/login", fields = mapOf("email" to Panel.newEmail(), "password" to "password1"))
        }
        assertEquals("邮箱或密码错误", refused.message)
        val anonymous = assertThrows(IllegalStateException::class.java) { XboardApi.request("user/getSubscribe") }
        assertEquals("未登录或登录已过期", anonymous.message)
        val expired = assertThrows(SecurityException::class.java) { XboardApi.request("user/getSubscribe", "unknown-token") }
        assertEquals("登录已失效，请重新登录", expired.message)
    }
}
