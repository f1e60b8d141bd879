package com.example.myvpn

import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import panel.PanelStub

/** Test helpers around the panel stand-in: its stand-in-only calls, and accounts made through XboardApi. */
object Panel {
    fun start() = PanelStub.start()

    fun stub(path: String): JSONObject = JSONObject(URL("https://panel.example/stub/$path").readText())

    fun code(email: String): String = stub("code?email=" + URLEncoder.encode(email, "UTF-8")).getString("data")

    fun pay(tradeNo: String) = stub("pay?trade_no=$tradeNo")

    /** Serves this release (UpdateRelease's fields as JSON) from now on, and returns the one it replaces. */
    fun setRelease(release: JSONObject): JSONObject =
        stub("release").getJSONObject("data").also { stub("release?set=" + URLEncoder.encode(release.toString(), "UTF-8")) }

    fun newEmail() = "user${System.nanoTime()}@example.com"

    fun sendCode(email: String): String {
        XboardApi.request("passport/comm/sendEmailVerify", fields = mapOf("email" to email))
        return code(email)
    }

    /** Registers a new account and returns its token. */
    fun register(email: String, password: String = PASSWORD): String =
        XboardApi.request("passport/auth/register", fields = mapOf("email" to email, "password" to password, "email_code" to sendCode(email)))
            .getJSONObject("data").getString("auth_data")

    /** Merges these fields into plan [id] from now on, and returns the plan as it was before. */
    fun setPlan(id: Int, fields: JSONObject): JSONObject =
        stub("plan?id=$id&set=" + URLEncoder.encode(fields.toString(), "UTF-8")).getJSONObject("data")

    /** Orders a month of the Fast plan, checks it out with 支付宝 and pays for it through the test's own /stub/pay. */
    fun buyAndPayFastPlan(token: String) {
        val tradeNo = XboardApi.request("user/order/save", token, mapOf("plan_id" to "1", "period" to "month_price")).getString("data")
        XboardApi.request("user/order/checkout", token, mapOf("trade_no" to tradeNo, "method" to "1"))
        pay(tradeNo)
    }

    const val PASSWORD = "password1"
}
