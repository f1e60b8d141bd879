/*
 * Tests the rules beneath the UI under Robolectric: node refresh from stub-panel subscriptions,
 * the IPv4-only rewrite of a sing-box config, how the service ends a start without consent, and
 * how VpnPlatform turns tun options into routes and DNS servers. Every test starts the panel and
 * clears the node list first, so nodes from an earlier test never carry over.
 */
package com.example.myvpn

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import io.nekohasekai.libbox.TunOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun fresh() {
        Panel.start()
        VpnServers.clear()
    }

    /**
     * Registers a fresh account, optionally buys and pays the fast plan, and returns its link from
     * user/getSubscribe; without a plan that link serves only a direct outbound.
     */
    private fun subscription(withPlan: Boolean): String {
        val token = Panel.register(Panel.newEmail())
        if (withPlan) Panel.buyAndPayFastPlan(token)
        return XboardApi.request("user/getSubscribe", token).getJSONObject("data").getString("subscribe_url")
    }

    @Test fun refreshKeepsSupportedNodesAndTheOldListOnFailure() {
        // A plain http link must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VpnServers.refresh(context, "http://panel.example/s/x") }
        val link = subscription(withPlan = true)
        // The flag joins a link without a query with '?', and one with a query with '&'.
        VpnServers.refresh(context, link)
        VpnServers.refresh(context, "$link?utm=app")
        // Both refreshes give the same three nodes; the direct outbound the panel appends is not
        // kept as one.
        assertEquals(listOf("香港 01", "日本 东京", "Singapore 02"), VpnServers.all.map { it.name })
        // The first node's config keeps only its own outbound, tagged proxy.
        val outbounds = JSONObject(VpnServers.all.first().config!!).getJSONArray("outbounds")
        assertEquals("proxy", outbounds.getJSONObject(0).getString("tag"))
        assertEquals(1, outbounds.length())
        val kept = VpnServers.all
        // A plan-less link yields no node, so refresh throws IllegalStateException and the earlier
        // list must stay as it was.
        assertThrows(IllegalStateException::class.java) { VpnServers.refresh(context, subscription(withPlan = false)) }
        assertEquals(kept, VpnServers.all)
    }

    @Test fun ipv4OnlyConfigAvoidsTagsDropsIpv6AddressesAndRefusesIpv6Servers() {
        val config = JSONObject(Ipv4OnlyConfig.apply("""{"dns":{"servers":[{"tag":"ipv4-bootstrap"}]},
            "inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"]}],
            "outbounds":[{"type":"shadowsocks","server":"a.example","domain_strategy":"prefer_ipv6"}]}"""))
        val servers = config.getJSONObject("dns").getJSONArray("servers")
        // The added DNS server at index 1 is tagged ipv4-bootstrap-local, because ipv4-bootstrap
        // is already taken, and it becomes the default domain resolver.
        assertEquals("ipv4-bootstrap-local", servers.getJSONObject(1).getString("tag"))
        assertEquals("ipv4-bootstrap-local", config.getJSONObject("route").getJSONObject("default_domain_resolver").getString("server"))
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        assertTrue(!outbound.has("domain_strategy") && outbound.getJSONObject("domain_resolver").getString("strategy") == "ipv4_only")
        // Only the IPv4 tun address is left; the array is compared as written text, with the slash
        // escaped.
        assertEquals("[\"172.19.0.1\\/30\"]", config.getJSONArray("inbounds").getJSONObject(0).getJSONArray("address").toString())
        // An outbound whose server is an IPv6 literal is refused.
        assertThrows(IllegalArgumentException::class.java) {
            Ipv4OnlyConfig.apply("""{"outbounds":[{"type":"direct","server":"2001:db8::1"}]}""")
        }
    }

    @Test fun serviceStopsWithoutStartingAndFailsWithoutConsent() {
        // A DISCONNECT to a service that never connected stops it and leaves the status
        // Disconnected.
        val idle = Robolectric.buildService(MyVpnService::class.java, Intent(MyVpnService.DISCONNECT)).create().startCommand(0, 1)
        assertTrue(shadowOf(idle.get()).isStoppedBySelf)
        assertEquals(MyVpnService.Status.Disconnected, MyVpnService.state.value)
        // Robolectric's VpnService.prepare asks for consent by default.
        val refused = Robolectric.buildService(MyVpnService::class.java, Intent(MyVpnService.CONNECT).putExtra(MyVpnService.SERVER_ID, "any")).create().startCommand(0, 1)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        refused.destroy()
        assertEquals(MyVpnService.Status.Failed, MyVpnService.state.value)
    }

    @Test fun openTunRoutesEverythingOrTheGivenRoutes() {
        val platform = VpnPlatform(Robolectric.buildService(MyVpnService::class.java).create().get())
        platform.openTun(TunOptions(JSONObject("""{"address":["172.19.0.1/30"],"mtu":1500,"auto_route":true}"""), true))
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnServiceBuilder.last!!.routes)
        assertEquals(listOf("172.19.0.2"), ShadowVpnServiceBuilder.last!!.dnsServers)
        // Opening again before close(), here with empty options, throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { platform.openTun(TunOptions(JSONObject("{}"), false)) }
        platform.close()
        // After close(), given routes and excluded routes pass through unchanged, and DNS off adds
        // no DNS server.
        platform.openTun(TunOptions(JSONObject("""{"address":["10.0.0.1/24"],"auto_route":true,
            "route_address":["10.1.0.0/16"],"route_exclude_address":["10.1.2.0/24"]}"""), false))
        assertEquals(listOf("10.1.0.0/16"), ShadowVpnServiceBuilder.last!!.routes)
        assertEquals(listOf("10.1.2.0/24"), ShadowVpnServiceBuilder.last!!.excludedRoutes)
        assertTrue(ShadowVpnServiceBuilder.last!!.dnsServers.isEmpty())
        platform.close()
    }
}
