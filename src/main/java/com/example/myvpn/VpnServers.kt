/*
 * Holds the Compose-observable server list and rebuilds it from a subscription link. refresh
 * downloads the link's JSON, keeps each shadowsocks outbound whose server has no colon, and turns
 * it into a VpnServer whose config is the bundled base config with that node as the sole outbound.
 * Until a refresh succeeds, or after clear, the list holds only the placeholder default. A refresh
 * that throws leaves the previous list in place.
 */
package com.example.myvpn

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object VpnServers {
    val default = VpnServer("loading", "请先登录", "登录后获取服务器列表", "VPN")

    /**
     * Replacing this state object's value lets Compose readers of all recompose. Every assignment
     * stores a non-empty list.
     */
    private val allState = mutableStateOf(listOf(default))

    val all: List<VpnServer>
        get() = allState.value

    fun find(id: String): VpnServer? = all.find { it.id == id }

    fun clear() {
        allState.value = listOf(default)
    }

    fun refresh(context: Context, link: String) {
        require(link.startsWith("https://"))
        val separator = if (link.contains('?')) "&" else "?"
        val linkType = "flag=sing-box"
        val url = URL(link + separator + linkType)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.setRequestProperty("User-Agent", "sing-box/1.14.0")
        val responseText = try {
            // Any status other than 200, including other 2xx codes, is rejected before the body is
            // read.
            if (connection.responseCode != 200) {
                throw IllegalStateException("Subscription unavailable")
            }
            connection.inputStream.use { stream ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val n = stream.read(buffer)
                    if (n < 0) break
                    // The 4 MiB cap is checked before each write, so a body of exactly 4,194,304
                    // bytes passes and one more byte throws.
                    if (bytes.size() + n > 4 * 1024 * 1024) throw IllegalStateException("Check failed.")
                    bytes.write(buffer, 0, n)
                }
                bytes.toString("UTF-8")
            }
        } finally {
            // Runs on both success and failure, so the connection is released even when the status
            // check or size cap throws.
            connection.disconnect()
        }
        val json = JSONObject(responseText)
        val outbounds = json.getJSONArray("outbounds")
        // The colon test drops any server address containing ':', such as IPv6 literals. Nodes
        // with another type are skipped silently.
        val servers = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .filter { it.optString("type") == "shadowsocks" && !it.optString("server").contains(':') }.map { ob ->
                val server = ob.getString("server")
                val port = ob.getInt("server_port")
                val tag = ob.optString("tag").ifBlank { "我的服务器" }
                // Base config from resources, with this node as the only outbound tagged "proxy"
                val config = JSONObject(
                    context.resources.openRawResource(R.raw.vps_config).bufferedReader().use { it.readText() }
                )
                // The outbound is copied through its string form, so retagging it as "proxy"
                // leaves the parsed source object unchanged.
                val proxy = JSONObject(ob.toString()).put("tag", "proxy")
                config.put("outbounds", JSONArray().put(proxy))
                VpnServer(
                    "ss:$server:$port:$tag",
                    tag,
                    "$server · $port",
                    "VPN",
                    config = config.toString()
                )
            }
        // Throws instead of publishing an empty list, so the previous list stays in place.
        if (servers.isEmpty()) throw IllegalStateException("No supported nodes")
        allState.value = servers
    }
}
