/*
 * Implements the libbox platform interface on Android by building and owning a VPN TUN descriptor
 * from TunOptions, protecting outbound sockets, reporting the default non-VPN network and the
 * device's interfaces, and resolving DNS through that network. At most one tunnel is open at a
 * time; openTun creates it and close releases it. startDefaultInterfaceMonitor registers a network
 * callback that records underlyingNetwork, which both DNS paths of localDNSTransport read.
 * Stopping the monitor or calling close clears that network, so DNS calls fail until a network is
 * reported again. Platform features not used here either return neutral values or throw
 * UnsupportedOperationException.
 */
package com.example.myvpn

import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.os.Build
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@Suppress("EXPERIMENTAL_API_USAGE")
class VpnPlatform(private val service: MyVpnService) : PlatformInterface {
    private val connectivity = service.getSystemService(ConnectivityManager::class.java)
    /**
     * Set only by openTun and cleared by close; a non-null value makes a second openTun fail its
     * check.
     */
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * The registered network callback, or null when no monitor is running.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var underlyingNetwork: Network? = null
    val hasTunnel get() = tunnel != null

    /**
     * Returns the raw descriptor number, but the ParcelFileDescriptor stays owned by this class
     * and is closed only by close().
     */
    override fun openTun(options: TunOptions): Int {
        check(tunnel == null) { "A TUN interface is already open" }
        val builder = service.Builder().setSession("兔子VPN").setMtu(options.mtu)
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)

        // Only IPv4 addresses are taken from the options, each with its own prefix length.
        options.inet4Address.consume { builder.addAddress(it.address(), it.prefix()) }

        // DNS servers, routes and per-app rules are applied only when autoRoute is set; otherwise
        // the tunnel carries just its addresses and MTU.
        if (options.autoRoute) {
            if (options.dnsMode.value != "disabled") {
                // Values containing ':' are IPv6 literals and are skipped, so only IPv4 DNS
                // servers reach the builder.
                options.dnsServerAddress.consume { value ->
                    if (':' !in value) builder.addDnsServer(value)
                }
            }
            // API 33 adds IpPrefix-based addRoute and excludeRoute; older versions can only add
            // the precomputed route ranges.
            if (Build.VERSION.SDK_INT >= 33) {
                // Kept in a local so the emptiness check and the consume loop below use the same
                // iterator object.
                val inet4RouteAddress = options.inet4RouteAddress
                // No explicit routes but an IPv4 address: route all IPv4 traffic through the tunnel
                if (!inet4RouteAddress.hasNext() && options.inet4Address.hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }
                inet4RouteAddress.consume { builder.addRoute(it.toPrefix()) }
                options.inet4RouteExcludeAddress.consume { builder.excludeRoute(it.toPrefix()) }
            } else {
                options.inet4RouteRange.consume { builder.addRoute(it.address(), it.prefix()) }
            }
            // Android's builder throws if allowed and disallowed applications are mixed, so only
            // one of these two lists can be non-empty.
            options.includePackage.consume { builder.addAllowedApplication(it) }
            options.excludePackage.consume { builder.addDisallowedApplication(it) }
        }

        if (Build.VERSION.SDK_INT >= 29 && options.isHTTPProxyEnabled) {
            // The bypass domains are drained into a list because ProxyInfo takes a List, not an
            // iterator.
            val bypass = buildList { options.httpProxyBypassDomain.consume { add(it) } }
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.httpProxyServer,
                    options.httpProxyServerPort,
                    bypass,
                ),
            )
        }

        // establish returns null when the app no longer holds VPN permission; the tunnel field is
        // set only after a descriptor exists.
        val established = builder.establish() ?: error("VPN authorization was revoked")
        tunnel = established
        return established.fd
    }

    /**
     * Safe to call repeatedly: the field is cleared first, and the finally block closes the old
     * descriptor even if unregistering the callback throws.
     */
    fun close() {
        val oldTunnel = tunnel
        tunnel = null
        try {
            stopNetworkMonitor()
        } finally {
            oldTunnel?.close()
        }
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Protecting the socket sends its traffic outside the VPN, which stops outbound
        // connections from looping back into the tunnel.
        check(service.protect(fd)) { "Unable to protect outbound socket" }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Only one monitor may run; a second start without a close fails here.
        check(callback == null)
        val next = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
                val name = properties.interfaceName ?: return
                val index = NetworkInterface.getByName(name)?.index ?: return
                // Metered is true only when capabilities are known and lack NOT_METERED; null
                // capabilities yield false.
                val metered = connectivity.getNetworkCapabilities(network)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
                // The network is recorded before the listener is notified, so DNS calls triggered
                // by the update already see it.
                underlyingNetwork = network
                listener.updateDefaultInterface(name, index, metered, false)
            }

            override fun onLost(network: Network) {
                // Losses of networks other than the recorded one are ignored; the recorded one is
                // reported as an empty name with index -1.
                if (network != underlyingNetwork) return
                underlyingNetwork = null
                listener.updateDefaultInterface("", -1, false, false)
            }
        }
        // NOT_VPN keeps this app's own tunnel from ever being chosen as the underlying network.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivity.requestNetwork(request, next)
        callback = next
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener argument is not used; the single stored callback is unregistered.
        stopNetworkMonitor()
    }

    private fun stopNetworkMonitor() {
        val current = callback ?: return
        callback = null
        connectivity.unregisterNetworkCallback(current)
        underlyingNetwork = null
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Networks without link properties, capabilities, an interface name or a matching Java
        // interface are dropped.
        val values = connectivity.allNetworks.mapNotNull { network ->
            val properties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            val name = properties.interfaceName ?: return@mapNotNull null
            val javaInterface = NetworkInterface.getByName(name) ?: return@mapNotNull null

            io.nekohasekai.libbox.NetworkInterface().also { item ->
                item.name = name
                item.index = javaInterface.index
                item.mtu = javaInterface.mtu
                // For example, fe80::1%wlan0 with prefix 64 becomes fe80::1/64, because the scope
                // suffix is stripped.
                item.addresses = properties.linkAddresses.map {
                    "${it.address.hostAddress?.substringBefore('%')}/${it.prefixLength}"
                }.strings()
                item.dnsServer = properties.dnsServers.mapNotNull { it.hostAddress }.strings()
                // Gateways come only from default routes, so a network with no default route
                // reports an empty gateway list.
                item.gateway = properties.routes
                    .filter { it.isDefaultRoute }
                    .mapNotNull { it.gateway?.hostAddress }
                    .strings()
                // Flags are fixed to up and running for every listed interface.
                item.flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                item.metered = !capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                )
                // Interface type codes: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                item.type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
            }
        }.distinctBy { it.index }

        val iterator = values.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext() = iterator.hasNext()
            override fun next() = iterator.next()
        }
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // Below API 29 this throws, and useProcFS returns true so libbox looks owners up in procfs
        // instead.
        if (Build.VERSION.SDK_INT < 29) error("Connection owner lookup uses procfs on this Android version")
        val uid = connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        // A negative UID means no owning socket was found.
        if (uid < 0) error("Connection owner unavailable")
        // A UID can be shared by several packages; the first becomes userName, and an unknown UID
        // gives an empty name and list.
        val packages = service.packageManager.getPackagesForUid(uid)?.toList().orEmpty()

        return ConnectionOwner().also {
            it.userId = uid
            it.userName = packages.firstOrNull().orEmpty()
            it.androidPackageNames = packages.strings()
        }
    }

    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < 29
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    /**
     * The following overrides report nothing or do nothing, so these platform features stay
     * inactive.
     */
    override fun clearDNSCache() = Unit
    override fun readWIFIState() = null
    override fun sendNotification(notification: Notification) = Unit
    override fun cancelNotification(identifier: String, typeID: Int) = Unit
    override fun registerMyInterface(name: String) = Unit

    /**
     * Each of these throws, because the matching use flags below return false.
     */
    override fun checkPlatformShell() = unsupported()
    override fun lookupUser(username: String) = unsupported()
    override fun readSystemSSHHostKey() = unsupported()
    override fun usePlatformBridge(): Boolean = false
    override fun createBridge(options: BridgeOptions) = unsupported()
    override fun usePlatformShell(): Boolean = false
    override fun lookupSFTPServer() = unsupported()
    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ) = unsupported()

    /**
     * True makes libbox call autoDetectInterfaceControl on its outbound sockets.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun startNeighborMonitor(listener: NeighborUpdateListener) = unsupported()
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun localDNSTransport(): LocalDNSTransport = object : LocalDNSTransport {
        // When true, libbox sends raw DNS messages to exchange; otherwise it uses lookup.
        override fun raw(): Boolean = Build.VERSION.SDK_INT >= 29

        // Resolves through the recorded underlying network, not the default one, which would be
        // the tunnel itself.
        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            val currentNetwork = underlyingNetwork ?: error("No underlying network")
            val addresses = try {
                currentNetwork.getAllByName(domain)
            } catch (e: UnknownHostException) {
                // NXDOMAIN
                ctx.errorCode(3)
                return
            }

            // A network string such as "udp4" keeps only IPv4 results; one ending in 6 keeps only
            // IPv6; anything else keeps all.
            val selected = when {
                network.endsWith("4") -> addresses.filterIsInstance<Inet4Address>()
                network.endsWith("6") -> addresses.filterIsInstance<Inet6Address>()
                else -> addresses.toList()
            }

            // Addresses are joined by newlines; if filtering leaves none, success is reported with
            // an empty string.
            ctx.success(selected.mapNotNull { it.hostAddress }.joinToString("\n"))
        }

        // Turns the asynchronous rawQuery into a blocking call by waiting on a future that the
        // resolver callback completes.
        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            check(Build.VERSION.SDK_INT >= 29) { "Raw Android DNS requires API 29" }
            val currentNetwork = underlyingNetwork ?: error("No underlying network")
            val signal = CancellationSignal()
            val future = CompletableFuture<Pair<ByteArray, Int>>()
            // Cancellation from libbox both abandons the wait and stops the query in the resolver.
            ctx.onCancel {
                future.cancel(false)
                signal.cancel()
            }

            DnsResolver.getInstance().rawQuery(
                currentNetwork,
                message,
                DnsResolver.FLAG_NO_RETRY,
                Executor { command -> command.run() },
                signal,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(answer: ByteArray, rcode: Int) {
                        future.complete(answer to rcode)
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        future.completeExceptionally(error)
                    }
                },
            )

            try {
                // After 10 seconds a TimeoutException propagates; a resolver error arrives wrapped
                // in an ExecutionException.
                val (answer, rcode) = future.get(10, TimeUnit.SECONDS)
                // Rcode 0 passes the raw answer through; any other rcode is reported as an error
                // code.
                if (rcode == 0) ctx.rawSuccess(answer) else ctx.errorCode(rcode)
            } finally {
                // Cancelling here stops a query still pending after a timeout or failure; on a
                // completed query it has no effect.
                signal.cancel()
            }
        }
    }

    override fun tailscaleHostname(): String = "myvpn-android"

    /**
     * Converts a libbox prefix into an Android IpPrefix for the API 33 route methods.
     */
    private fun RoutePrefix.toPrefix() = IpPrefix(InetAddress.getByName(address()), prefix())
    /**
     * Drains the iterator, so it cannot be walked again afterwards.
     */
    private inline fun RoutePrefixIterator.consume(block: (RoutePrefix) -> Unit) {
        while (hasNext()) block(next())
    }
    private inline fun StringIterator.consume(block: (String) -> Unit) {
        while (hasNext()) block(next())
    }
    /**
     * len always reports the full list size, however far iteration has advanced.
     */
    private fun List<String>.strings() = object : StringIterator {
        private val iterator = iterator()
        override fun len() = size
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }
    /**
     * Returning Nothing lets every unsupported override type-check whatever its declared return
     * type.
     */
    private fun unsupported(): Nothing =
        throw UnsupportedOperationException("Unsupported by MyVPN")
}
