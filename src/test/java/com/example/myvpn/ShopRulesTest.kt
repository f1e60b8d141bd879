/*
 * Tests ShopOrderModel's rules directly with a logged-in AccountModel and no UI. `until` drives
 * the main looper by hand while the models' requests run on IO. Before each test an account is
 * registered, logged in and has the plan list loaded. Orders on the panel are read through
 * `XboardApi` so that the model's view can be checked against the server's.
 */
package com.example.myvpn

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    private val account = AccountModel()
    private val shop = ShopOrderModel()
    private lateinit var token: String

    /** Runs the main looper until the condition holds, while the models' requests run on IO. */
    private fun until(condition: () -> Boolean) {
        // Polls every 10 ms and fails after 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs whatever the models have posted to the main thread, since no activity drives
            // the looper here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Reads the account's orders straight from the panel.
     */
    private fun orders() = XboardApi.request("user/order/fetch", token).getJSONArray("data")

    @Before fun loggedIn() {
        Panel.start()
        val email = Panel.newEmail().also { Panel.register(it) }
        account.authenticate(false, email, Panel.PASSWORD, "", "")
        until { account.profile != null }
        token = account.token!!
        shop.load(token)
        until { shop.plans.isNotEmpty() }
    }

    @Test fun aPendingOrderIsReusedAndAStaleResultDropped() {
        // The payment methods arriving marks the created order as loaded.
        shop.create(token, 2, "month_price")
        until { shop.methods.isNotEmpty() }
        val first = shop.tradeNo
        shop.create(token, 3, "year_price")
        until { !shop.busy }
        assertEquals(first, shop.tradeNo)
        // The second create reused the pending order instead of making another one.
        assertEquals(1, orders().length())
        shop.dismissOrder()
        shop.create(token, 2, "month_price")
        // A load while the order is fetched makes that result stale: the order dialog stays closed.
        shop.load(token, force = true)
        until { shop.plans.isNotEmpty() }
        // Gives the dropped order fetch time to finish; the idle then runs its result, which must
        // be ignored.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shop.showOrder)
    }

    @Test fun checkoutTakesOnlyCashierLinksAndKnownMethods() {
        shop.create(token, 2, "month_price")
        until { shop.methods.isNotEmpty() }
        // Method 99 is refused without a request, so `busy` is never set.
        shop.checkout(account, 99)
        assertFalse(shop.busy)
        // Method 3 is sent to the panel but has no cashier link, so it ends with an error.
        shop.checkout(account, 3)
        until { !shop.busy }
        assertEquals("该支付方式暂不支持，请选择跳转收银台的支付方式", shop.error)
        shop.checkout(account, 1)
        // Method 1 yields a cashier link carrying the trade number.
        until { shop.payUrl != null }
        assertTrue(shop.payUrl!!.startsWith("https://panel.example/stub/cashier?trade_no="))
    }

    @Test fun pollingEndsOnceTheOrderIsPaidAndRefreshesTheAccount() {
        shop.create(token, 2, "month_price")
        until { shop.methods.isNotEmpty() }
        // The order is paid before the first status check, so one check finds it done.
        Panel.pay(shop.tradeNo!!)
        val revision = account.accountRevision
        shop.checkStatus(account)
        until { !shop.checking }
        assertEquals(3, shop.status)
        // A completed order refreshes the account exactly once.
        assertEquals(revision + 1, account.accountRevision)
        assertEquals("Plus", account.profile!!.getJSONObject("plan").getString("name"))
        // Checking an order that is already done starts no poll and sets no error.
        shop.checkStatus(account)
        assertFalse(shop.checking)
        assertNull(shop.error)
    }
}
