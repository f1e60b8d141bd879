// Stand-in for sing-box's Android library (io.nekohasekai.libbox, native Go code that no registry
// serves and no JVM can run). It holds only the members that MyVpnService, VpnPlatform and
// SingBoxConfig use. The command server reads the tun inbound of the config it is given and asks
// the platform to open the tun with those options; it proxies no traffic.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    var setupOptions: SetupOptions? = null
        private set

    /**
     * This stub only stores the options, while sing-box's own setup also applies the base, working
     * and temp paths.
     */
    fun setup(options: SetupOptions) {
        setupOptions = options
    }

    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface) = CommandServer(handler, platform)
}

class SetupOptions {
    var fixAndroidStack = false
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var logMaxLines = 0L
}

class OverrideOptions

class SystemProxyStatus

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    private var started = false
    var tunFd: Int? = null
        private set

    fun start() {
        started = true
    }

    /**
     * The options argument is ignored here, while sing-box applies it to the service it starts.
     */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        closeService()
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
            ?: error("no tun inbound")
        tunFd = platform.openTun(TunOptions(tun, root.has("dns")))
    }

    fun closeService() {
        // This stub only forgets the descriptor, while the real call also stops the running box
        // service.
        tunFd = null
    }

    fun close() {
        closeService()
        started = false
    }
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String)
    fun triggerNativeCrash()
    fun connectSSHAgent(): Int
}

class StringBox(val value: String)

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address() = address
    fun prefix() = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

/** The tun options the engine derives from a tun inbound: IPv4 only, as the app configures it. */
class TunOptions(private val tun: JSONObject, dns: Boolean) {
    private fun strings(key: String) = tun.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
    private fun prefixes(key: String) = strings(key).filter { ':' !in it }.map {
        RoutePrefix(it.substringBefore('/'), it.substringAfter('/', "32").toInt())
    }
    private val addresses = prefixes("address")
    private val routes = prefixes("route_address")
    private val proxy = tun.optJSONObject("platform")?.optJSONObject("http_proxy")

    val mtu = tun.optInt("mtu", 9000)
    val autoRoute = tun.optBoolean("auto_route")
    val dnsMode = StringBox(if (dns) "normal" else "disabled")
    val inet4Address get() = addresses.prefixIterator()
    // The engine answers DNS on the address after its own in the tun's subnet.
    val dnsServerAddress get() = addresses.take(1).map {
        val parts = it.address().split('.').map(String::toInt)
        (parts.dropLast(1) + (parts.last() + 1)).joinToString(".")
    }.stringIterator()
    val inet4RouteAddress get() = routes.prefixIterator()
    val inet4RouteExcludeAddress get() = prefixes("route_exclude_address").prefixIterator()
    val inet4RouteRange get() = routes.ifEmpty { listOf(RoutePrefix("0.0.0.0", 0)) }.prefixIterator()
    val includePackage get() = strings("include_package").stringIterator()
    val excludePackage get() = strings("exclude_package").stringIterator()
    val isHTTPProxyEnabled = proxy?.optBoolean("enabled") == true
    val httpProxyServer = proxy?.optString("server").orEmpty()
    val httpProxyServerPort = proxy?.optInt("server_port") ?: 0
    val httpProxyBypassDomain get() = emptyList<String>().stringIterator()

    private fun List<RoutePrefix>.prefixIterator() = object : RoutePrefixIterator {
        private val iterator = iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }

    private fun List<String>.stringIterator() = object : StringIterator {
        private val iterator = iterator()
        override fun len() = size
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
    }
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var gateway: StringIterator? = null
    var flags = 0
    var metered = false
    var type = 0
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class ConnectionOwner {
    var userId = 0
    var userName = ""
    var androidPackageNames: StringIterator? = null
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface NeighborUpdateListener

interface ExchangeContext {
    fun onCancel(callback: () -> Unit)
    fun success(result: String)
    fun rawSuccess(result: ByteArray)
    fun errorCode(code: Int)
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun lookup(ctx: ExchangeContext, network: String, domain: String)
    fun exchange(ctx: ExchangeContext, message: ByteArray)
}

class Notification

class PlatformUser

class BridgeOptions

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun useProcFS(): Boolean
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): Any?
    fun sendNotification(notification: Notification)
    fun cancelNotification(identifier: String, typeID: Int)
    fun registerMyInterface(name: String)
    fun checkPlatformShell()
    fun lookupUser(username: String): PlatformUser
    fun readSystemSSHHostKey(): String
    fun usePlatformBridge(): Boolean
    fun createBridge(options: BridgeOptions)
    fun usePlatformShell(): Boolean
    fun lookupSFTPServer(): String
    fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun localDNSTransport(): LocalDNSTransport
    fun tailscaleHostname(): String
}
