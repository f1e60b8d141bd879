/*
 * UI tests of the shop tab: the plans a guest sees, a paid order going from creation through the
 * cashier to completion, and a free order that completes without a cashier. Payment is made on the
 * panel with the `trade_no` taken from the cashier link. The main looper's clock is then advanced
 * so the app's status polls run. Plan 1's prices are changed for one test and restored in a
 * finally block.
 */
package com.example.myvpn

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    /**
     * Links must open as ACTION_VIEW; the URL string is returned for comparison.
     */
    private fun openedLink() = app.openedIntent().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString

    private fun plan() = app.account.profile!!.getJSONObject("plan").getString("name")

    @Test fun guestsSeeTheGuestPlansAndAreAskedToLogIn() {
        app.tab("商店")
        app.waitFor("¥ 59.00")
        app.click("立即支付 ›")
        // Paying as a guest only shows a prompt to log in first.
        app.waitFor("请先到「我的」登录账号，再前往网站确认套餐。")
    }

    @Test fun aPaidOrderOpensTheCashierAndCompletesOncePaid() {
        app.logIn(Panel.newEmail().also { Panel.register(it) })
        app.tab("商店")
        app.waitFor("套餐 ID · 2")
        ui.onNodeWithText("¥ 59.00").assertExists()
        app.click("季付")
        // Choosing the quarterly period changes the shown price.
        app.waitFor("¥ 168.15")
        app.click("Plus")
        app.click("创建订单 ›")
        app.waitFor("待支付")
        app.waitFor("USDT")
        app.click("USDT")
        // The chosen method's fee line appears before the cashier opens.
        app.waitFor("手续费 2.5% + ¥ 1.00")
        app.click("前往收银台")
        val cashier = openedLink()!!
        assertEquals("https://panel.example/stub/cashier", cashier.substringBefore('?'))
        app.click("检查支付结果")
        ui.waitForIdle()
        // Checking before payment leaves the order pending.
        ui.onNodeWithText("待支付").assertExists()
        // The trade number is the part of the cashier link after "trade_no=".
        Panel.pay(cashier.substringAfter("trade_no="))
        // Polls come 2.5 s apart: the clock moves on while waiting.
        ui.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            ui.onAllNodes(hasText("订单已完成")).fetchSemanticsNodes().isNotEmpty()
        }
        // Completion also refreshes the profile, which then shows the Plus plan.
        ui.waitUntil(15_000) { app.account.profile?.optJSONObject("plan")?.optString("name") == "Plus" }
    }

    @Test fun aFreePlanCompletesWithoutACashierAndTrafficPlansOpenTheWebsite() {
        // Fast is made free for this test's own order only.
        val fast = Panel.setPlan(1, JSONObject().put("month_price", 0).put("quarter_price", 0).put("year_price", 0))
        try {
            app.logIn(Panel.newEmail().also { Panel.register(it) })
            app.tab("商店")
            app.waitFor("套餐 ID · 1")
            app.click("创建订单 ›")
            app.click("确认开通")
            app.waitFor("订单已完成")
            ui.waitUntil(15_000) { app.account.profile?.optJSONObject("plan") != null }
            assertEquals("Fast", plan())
        } finally {
            // Restores the old prices before anything else can fail.
            Panel.setPlan(1, fast)
        }
        app.click("关闭")
        app.click("流量套餐")
        app.click("立即支付 ›")
        // A traffic plan does not create an order here; it opens the provider's website.
        assertEquals("https://provider.example/#/plan", openedLink())
    }
}
