// Stand-in for the app's subscription panel (https://panel.example/api/v1/), written from the app's
// callers: XboardApi's calls, the subscription link that VpnServers.refresh fetches, and the update
// release. Accounts, codes, tokens and orders live in memory; plans, payment methods, nodes and the
// release come from stubs/panel/panel.json. Its payment part is a billing stand-in: every order stays
// unpaid until a test's own call to /stub/pay. A test may make a plan free with /stub/plan; an order
// with a total of 0 then completes at checkout, as the app's free-order path expects. Mail is not
// sent: email codes go to the log and to /stub/code. It listens on 127.0.0.1:443;
// -Djdk.net.hosts.file maps panel.example to it and stubs/panel/truststore.p12 trusts its
// self-signed certificate.
package panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object PanelStub {
    private class Fail(val status: Int, message: String) : Exception(message)

    private class User(val email: String, var password: String) {
        val subscribeToken = UUID.randomUUID().toString().replace("-", "")
        var plan: JSONObject? = null
        var expiredAt = 0L
        var transferEnable = 0L
        var u = 0L
        var d = 0L
    }

    private class Order(val tradeNo: String, val user: User, val plan: JSONObject, val period: String, val totalAmount: Long) {
        var status = 0
    }

    private val dir = File("stubs/panel")
    private val data = JSONObject(File(dir, "panel.json").readText())
    private val random = SecureRandom()
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val orders = mutableListOf<Order>()
    private var release = data.getJSONObject("release")

    /** Starts the panel once per JVM; a second start finds the port taken and uses that panel. */
    @Synchronized
    fun start() {
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (_: BindException) {
            return
        }
        // Made after Robolectric installs Conscrypt (the tests start the panel inside the sandbox),
        // so the server side uses the same TLS provider as the app.
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "panel.p12")).use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        log("listening on https://127.0.0.1:443")
    }

    private fun log(message: String) = println("[panel] $message")

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path
            val fields = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val token = exchange.requestHeaders.getFirst("Authorization")
            when {
                path.startsWith("/api/v1/") -> 200 to api(path.removePrefix("/api/v1/"), fields, token)
                path.startsWith("/stub/") -> 200 to stub(path.removePrefix("/stub/"), fields)
                path.startsWith("/s/") -> 200 to subscription(path.removePrefix("/s/"), fields["flag"])
                else -> throw Fail(404, "未找到")
            }
        } catch (e: Fail) {
            e.status to JSONObject().put("message", e.message).toString()
        } catch (e: Exception) {
            500 to JSONObject().put("message", e.toString()).toString()
        }
        log("${exchange.requestMethod} ${exchange.requestURI.path} -> $status")
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun ok(value: Any) = JSONObject().put("data", value).toString()

    private fun api(path: String, fields: Map<String, String>, token: String?): String {
        fun field(name: String) = fields[name] ?: throw Fail(422, "缺少参数 $name")
        return when (path) {
            "passport/comm/sendEmailVerify" -> {
                val email = field("email").trim()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(422, "邮箱格式不正确")
                val code = (100000 + random.nextInt(900000)).toString()
                codes[email] = code to System.currentTimeMillis() + 5 * 60_000
                log("email code for $email: $code")
                ok(true)
            }
            "passport/auth/register" -> {
                val email = field("email")
                if (email in users) throw Fail(400, "邮箱已被注册")
                useCode(email, field("email_code"))
                val user = User(email, field("password")).also { users[email] = it }
                ok(JSONObject().put("auth_data", newToken(user)))
            }
            "passport/auth/login" -> {
                val user = users[field("email")]?.takeIf { it.password == field("password") } ?: throw Fail(400, "邮箱或密码错误")
                ok(JSONObject().put("auth_data", newToken(user)))
            }
            "passport/auth/forget" -> {
                val user = users[field("email")] ?: throw Fail(400, "该邮箱尚未注册")
                useCode(user.email, field("email_code"))
                user.password = field("password")
                // A new password ends the user's sessions.
                tokens.values.removeAll { it == user }
                ok(true)
            }
            "guest/plan/fetch" -> ok(data.getJSONArray("plans"))
            "guest/app/release" -> ok(release)
            else -> user(path, fields, tokens[token] ?: throw Fail(401, "未登录或登录已过期"), ::field)
        }
    }

    private fun user(path: String, fields: Map<String, String>, user: User, field: (String) -> String): String = when (path) {
        "user/getSubscribe" -> {
            val now = System.currentTimeMillis() / 1000
            ok(JSONObject()
                .put("email", user.email)
                .put("plan", user.plan?.let { JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")) } ?: JSONObject.NULL)
                .put("expired_at", if (user.plan != null) user.expiredAt else JSONObject.NULL)
                .put("u", user.u).put("d", user.d).put("transfer_enable", user.transferEnable)
                .put("subscribe_url", "https://panel.example/s/${user.subscribeToken}")
                .put("expiredAt", if (user.plan == null) "未开通" else SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(user.expiredAt * 1000)) + if (user.expiredAt < now) "（已过期）" else "")
                .put("traffic_usage", "${if (user.transferEnable > 0) (user.u + user.d) * 100 / user.transferEnable else 0}%"))
        }
        "user/plan/fetch" -> ok(data.getJSONArray("plans"))
        "user/order/fetch" -> ok(JSONArray(orders.filter { it.user == user }.sortedBy { it.status != 0 }.map { detail(it) }))
        "user/order/save" -> {
            val plan = plans().firstOrNull { it.getInt("id") == field("plan_id").toInt() } ?: throw Fail(400, "该订阅不存在")
            val period = field("period")
            if (period !in PERIODS || plan.isNull(period)) throw Fail(400, "该订阅周期无法购买")
            val order = Order(System.currentTimeMillis().toString() + (1000 + random.nextInt(9000)), user, plan, period, plan.getLong(period))
            orders += order
            ok(order.tradeNo)
        }
        "user/order/detail" -> ok(detail(order(user, field("trade_no"))))
        "user/order/getPaymentMethod" -> ok(data.getJSONArray("payment_methods"))
        "user/order/checkout" -> {
            val order = order(user, field("trade_no"))
            if (order.status != 0) throw Fail(400, "订单已支付或已取消")
            if (order.totalAmount == 0L) {
                complete(order)
                JSONObject().put("type", -1).put("data", true).toString()
            } else {
                val id = field("method").toInt()
                val method = methods().firstOrNull { it.getInt("id") == id } ?: throw Fail(400, "支付方式不可用")
                // Type 1 is a cashier link to open; type 0 is a code to scan, which the app does not take.
                JSONObject().put("type", method.optInt("checkout_type", 1)).put("data", "https://panel.example/stub/cashier?trade_no=${order.tradeNo}").toString()
            }
        }
        "user/order/check" -> ok(order(user, field("trade_no")).status)
        else -> throw Fail(404, "未找到")
    }

    private fun stub(path: String, fields: Map<String, String>): String = when (path) {
        "code" -> ok(codes[fields["email"]]?.first ?: throw Fail(404, "没有验证码"))
        "pay" -> {
            val order = orders.firstOrNull { it.tradeNo == fields["trade_no"] } ?: throw Fail(404, "订单不存在")
            if (order.status == 0) complete(order)
            ok(order.status)
        }
        // The cashier never takes money: every order stays unpaid until a test's own call to /stub/pay.
        // An order made free through /stub/plan completes at checkout and never comes here.
        "cashier" -> "<html><body>收银台（示例）：订单 ${fields["trade_no"]} 待支付</body></html>"
        "release" -> ok(fields["set"]?.let { JSONObject(it) }?.also { release = it } ?: release)
        // Merges the given fields into the plan and answers the plan as it was before.
        "plan" -> {
            val plan = plans().firstOrNull { it.getInt("id") == fields["id"]?.toIntOrNull() } ?: throw Fail(404, "该订阅不存在")
            val before = JSONObject(plan.toString())
            fields["set"]?.let { JSONObject(it) }?.let { set -> set.keys().forEach { plan.put(it, set.get(it)) } }
            ok(before)
        }
        else -> throw Fail(404, "未找到")
    }

    /** The subscription link: sing-box JSON only, with the nodes of an active plan. */
    private fun subscription(token: String, flag: String?): String {
        val user = users.values.firstOrNull { it.subscribeToken == token } ?: throw Fail(403, "订阅无效")
        if (flag != "sing-box") throw Fail(400, "仅提供 sing-box 格式")
        val active = user.plan != null && user.expiredAt > System.currentTimeMillis() / 1000
        val outbounds = JSONArray()
        val nodes = data.getJSONArray("nodes")
        if (active) for (i in 0 until nodes.length()) outbounds.put(nodes.getJSONObject(i))
        return JSONObject().put("outbounds", outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))).toString()
    }

    private fun useCode(email: String, code: String) {
        val (expected, until) = codes[email] ?: throw Fail(400, "邮箱验证码有误")
        if (expected != code.trim() || until < System.currentTimeMillis()) throw Fail(400, "邮箱验证码有误")
        codes.remove(email)
    }

    private fun newToken(user: User) = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun plans() = data.getJSONArray("plans").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun methods() = data.getJSONArray("payment_methods").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun order(user: User, tradeNo: String) = orders.firstOrNull { it.user == user && it.tradeNo == tradeNo } ?: throw Fail(400, "订单不存在")

    private fun detail(order: Order) = JSONObject()
        .put("trade_no", order.tradeNo).put("status", order.status).put("period", order.period)
        .put("total_amount", order.totalAmount).put("plan_id", order.plan.getInt("id"))
        .put("plan", JSONObject().put("id", order.plan.getInt("id")).put("name", order.plan.getString("name")))

    /** A completed order gives its user the plan, its traffic and its period from now. */
    private fun complete(order: Order) {
        order.status = 3
        val user = order.user
        user.plan = order.plan
        user.expiredAt = System.currentTimeMillis() / 1000 + PERIODS.getValue(order.period) * 86_400L
        user.transferEnable = order.plan.getLong("transfer_enable") * 1024 * 1024 * 1024
        user.u = 0
        user.d = 0
    }

    private val PERIODS = mapOf("month_price" to 30, "quarter_price" to 90, "year_price" to 365)
    private val PASSWORD = "changeit".toCharArray()
}
