/*
 * Rewrites a JSON config text so that DNS resolution and the shadowsocks and direct outbounds use
 * IPv4 only, and returns the rewritten text. It forces the DNS strategy and appends a local DNS
 * server under a tag no other server uses. The route default resolver and each matching outbound
 * then point at that server, and IPv6 addresses are removed from tun inbounds. Missing dns,
 * servers or route objects are created, while a missing outbounds or inbounds array is skipped.
 */
package com.example.myvpn

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Ipv4OnlyConfig {
    @Throws(JSONException::class)
    fun apply(config: String): String {
        val root = JSONObject(config)
        val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
        dns.put("strategy", IPV4_ONLY)
        val servers = dns.optJSONArray("servers") ?: JSONArray().also { dns.put("servers", it) }
        // A missing tag becomes an empty string, and a server entry that is not an object makes
        // getJSONObject throw JSONException.
        val existingTags = (0 until servers.length())
            .map { servers.getJSONObject(it).optString("tag") }
            .toSet()
        // Appends "-local" until the tag is free: if "ipv4-bootstrap" is taken,
        // "ipv4-bootstrap-local" is tried, then "ipv4-bootstrap-local-local".
        val bootstrap = generateSequence(IPV4_BOOTSTRAP_TAG) { "$it-local" }
            .first { it !in existingTags }
        servers.put(JSONObject().put("type", "local").put("tag", bootstrap))

        val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
        route.put("default_domain_resolver", resolver(bootstrap))

        val outbounds = root.optJSONArray("outbounds")
        for (index in 0 until (outbounds?.length() ?: 0)) {
            val outbound = outbounds!!.getJSONObject(index)
            if (outbound.optString("type") !in listOf("shadowsocks", "direct")) continue
            // A colon in the server address means an IPv6 literal, and it aborts the whole rewrite
            // with IllegalArgumentException.
            require(':' !in outbound.optString("server")) { "IPv6-only nodes are unsupported" }
            // The per-outbound strategy is dropped so the IPv4-only resolver set below decides
            // resolution.
            outbound.remove("domain_strategy")
            outbound.put("domain_resolver", resolver(bootstrap))
        }

        val inbounds = root.optJSONArray("inbounds")
        for (index in 0 until (inbounds?.length() ?: 0)) {
            val inbound = inbounds!!.getJSONObject(index)
            if (inbound.optString("type") != "tun") continue
            val addresses = inbound.optJSONArray("address") ?: continue
            val ipv4 = JSONArray()
            for (i in 0 until addresses.length()) {
                val address = addresses.getString(i)
                if (':' !in address) ipv4.put(address)
            }
            inbound.put("address", ipv4)
        }
        return root.toString()
    }

    /**
     * Builds a new object on each call, so the route and every outbound each get their own
     * instance.
     */
    private fun resolver(tag: String) = JSONObject()
        .put("server", tag)
        .put("strategy", IPV4_ONLY)

    private const val IPV4_BOOTSTRAP_TAG = "ipv4-bootstrap"
    private const val IPV4_ONLY = "ipv4_only"
}
