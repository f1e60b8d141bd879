/*
 * Drives a plan-purchase flow against XboardApi and exposes Compose state for the UI. load fetches
 * plans, create reuses or saves an order, openOrder reloads its detail and payment methods,
 * checkout obtains a cashier link or settles directly, and checkStatus polls until a final status.
 * Every coroutine records generation at launch and writes state only if it still matches, so
 * results for an older token or load are dropped. The same token must be passed each time, since
 * calls whose token differs from session are ignored.
 */
package com.example.myvpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShopOrderModel : ViewModel() {
    var plans by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var tradeNo by mutableStateOf<String?>(null); private set
    var methods by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var orderDetail by mutableStateOf<JSONObject?>(null); private set
    var status by mutableStateOf<Int?>(null); private set
    var showOrder by mutableStateOf(false); private set
    var payUrl by mutableStateOf<String?>(null); private set
    var checking by mutableStateOf(false); private set
    /**
     * generation is bumped by each load to invalidate older work. session is the token of the last
     * load. refreshedOrder holds the trade number whose account refresh finished. checkSequence
     * gives each polling run an identity, so stopChecking can orphan it.
     */
    private var generation = 0; private var session: String? = null; private var initialized = false; private var refreshedOrder: String? = null; private var checkSequence = 0; private var statusJob: Job? = null

    fun load(token: String?, force: Boolean = false) {
        // A repeat call with the same token is skipped unless force is set. The first call runs
        // even with a null token, because initialized starts false.
        if (initialized && session == token && !force) return
        // Switching tokens clears all order state, so one account's order is never shown or paid
        // under another.
        initialized = true; stopChecking(); if (session != token) { refreshedOrder = null; tradeNo = null; orderDetail = null; methods = emptyList(); status = null; showOrder = false; payUrl = null }
        session = token; val current = ++generation; plans = emptyList(); error = null; busy = true
        viewModelScope.launch { try { val data = withContext(Dispatchers.IO) {
            val response = XboardApi.request(if (token == null) "guest/plan/fetch" else "user/plan/fetch", token)
            // A response without a data array throws here, and the error is reported through the
            // catch below.
            val result = response.getJSONArray("data"); (0 until result.length()).map { result.getJSONObject(it) }
        }; if (generation == current) plans = data } catch (e: CancellationException) { throw e } catch (e: Exception) { if (generation == current) error = e.message ?: "套餐加载失败，请重试" } finally { if (generation == current) busy = false } }
    }

    private suspend fun detail(token: String, number: String) = withContext(Dispatchers.IO) { XboardApi.request("user/order/detail?trade_no=${URLEncoder.encode(number, "UTF-8")}", token).getJSONObject("data") }
    /**
     * Entries whose id is missing or not positive are dropped, because optInt returns 0 for a
     * missing id.
     */
    private suspend fun paymentMethods(token: String) = withContext(Dispatchers.IO) { XboardApi.request("user/order/getPaymentMethod", token).getJSONArray("data").let { val list = (0 until it.length()).map(it::getJSONObject); list.filter { item -> item.optInt("id") > 0 } } }

    fun create(token: String, planId: Int, period: String) {
        // Also refuses while polling or after a token change, so two orders cannot be started
        // concurrently.
        if (busy || checking || session != token) return
        val current = generation
        busy = true; error = null; payUrl = null
        viewModelScope.launch { try {
            val number = withContext(Dispatchers.IO) {
                val orders = XboardApi.request("user/order/fetch", token).getJSONArray("data").let { items -> (0 until items.length()).map(items::getJSONObject) }
                // An existing order with status 0 or 1 is reused instead of saving a new one,
                // which avoids duplicate orders. The return leaves only the withContext block.
                orders.firstOrNull { it.optInt("status", -1) in 0..1 }?.let { return@withContext it.getString("trade_no") }
                val value = XboardApi.request("user/order/save", token, mapOf("plan_id" to planId.toString(), "period" to period)).opt("data")
                if (value !is String || value.isBlank()) error("服务器未返回有效订单号")
                value
            }
            // These checks are repeated after each suspension, because load may run between steps
            // and replace the session.
            if (generation != current) return@launch
            tradeNo = number; status = null; showOrder = true; orderDetail = null; methods = emptyList()
            val detailData = detail(token, number)
            if (generation != current) return@launch; orderDetail = detailData; status = detailData.getInt("status")
            val paymentData = paymentMethods(token)
            if (generation != current) return@launch; methods = paymentData
        } catch (e: CancellationException) { throw e } catch (e: Exception) { if (generation == current) error = if (e is IOException) "网络请求未完成，请点击查看订单重试，避免重复下单" else e.message ?: "订单请求失败" } finally { if (generation == current) busy = false } }
    }

    fun openOrder(token: String) {
        val number = tradeNo ?: return; if (busy || session != token) return
        // Polling is stopped before reloading, so a running check cannot overwrite the freshly
        // loaded status.
        stopChecking(); val current = generation; showOrder = true; busy = true; error = null
        viewModelScope.launch { try { val detailData = detail(token, number); val paymentData = paymentMethods(token); if (generation == current) { orderDetail = detailData; status = detailData.getInt("status"); methods = paymentData } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (generation == current) error = e.message ?: "订单加载失败" } finally { if (generation == current) busy = false } }
    }

    fun checkout(account: AccountModel, methodId: Int) {
        val token = account.token ?: return; val number = tradeNo ?: return
        // Checkout is allowed only for an order whose loaded status is 0.
        if (busy || checking || session != token || status != 0 || orderDetail == null) return
        // An unknown payment method is only accepted for orders that cost nothing
        if (!methods.any { it.optInt("id") == methodId } && (orderDetail ?: return).optLong("total_amount") > 0L) return
        val current = generation; busy = true; error = null
        viewModelScope.launch { try {
            val data = withContext(Dispatchers.IO) { XboardApi.request("user/order/checkout", token, mapOf("trade_no" to number, "method" to methodId.toString())) }
            if (generation != current) return@launch
            // Type -1 means the server settled the order itself: a false data value becomes an
            // error, otherwise polling starts at once. busy is cleared first because checkStatus
            // refuses to run while busy. Type 1 carries a cashier URL, and any other type is
            // rejected.
            when (data.getInt("type")) {
                -1 -> { if (!data.optBoolean("data")) error("结算未完成，请查询订单状态"); busy = false; checkStatus(account) }
                // Only http or https links with a host and no user info are exposed through
                // payUrl, and URI throws on malformed text.
                1 -> { val value = data.getString("data"); val link = URI(value); if (link.scheme !in listOf("https", "http") || link.host.isNullOrBlank() || link.userInfo != null) error("支付平台返回了无效收银台链接"); payUrl = value }
                else -> error("该支付方式暂不支持，请选择跳转收银台的支付方式")
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { if (generation == current) error = if (e is IOException) "结算结果待确认，请先查询订单状态后再重试" else e.message ?: "结算失败" } finally { if (generation == current) busy = false } }
    }

    fun checkStatus(account: AccountModel) {
        val token = account.token ?: return; val number = tradeNo ?: return
        // An order that already reached status 3 or 4 and had its account refreshed is not polled
        // again.
        if (session != token || busy || checking || (refreshedOrder == number && status in listOf(3, 4))) return
        val current = generation; val sequence = ++checkSequence
        checking = true; error = null
        // Up to 12 checks run, with a 2500 ms wait after each non-final answer, so polling ends
        // after about 30 seconds plus request time.
        statusJob = viewModelScope.launch { try { repeat(12) {
            val value = withContext(Dispatchers.IO) { XboardApi.request("user/order/check?trade_no=${URLEncoder.encode(number, "UTF-8")}", token).getInt("data") }
            if (generation != current || checkSequence != sequence) return@launch
            status = value
            // Status 3 or 4 refreshes the account. refreshedOrder is set only if this run is still
            // current after that suspension.
            if (value == 3 || value == 4) { account.refreshAfterPayment(token); if (generation == current && checkSequence == sequence) refreshedOrder = number; return@launch }
            // Status 2 ends polling without a refresh. Any value other than 0 or 1 ends it with an
            // error through the catch.
            if (value == 2) return@launch
            if (value != 0 && value != 1) error("服务器返回未知订单状态，请稍后重试")
            delay(2500)
        } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (generation == current && checkSequence == sequence) error = e.message ?: "订单查询失败，请重试" } finally { if (generation == current && checkSequence == sequence) checking = false } }
    }
    /**
     * Incrementing checkSequence makes a loop that is already past its last suspension discard its
     * results, even if the cancel arrives too late.
     */
    fun stopChecking() { checkSequence++; statusJob?.cancel(); statusJob = null; checking = false }
    /**
     * The UI calls this after handling the link, so the link is not opened twice.
     */
    fun consumePayUrl() { payUrl = null }
    fun cashierFailed() { error = "无法打开收银台，请安装浏览器后重试" }
    fun dismissOrder() { showOrder = false }
}
