// Stand-in for the device's tun interface: a Robolectric shadow of VpnService.Builder. Under
// Robolectric the Builder's String overloads throw NoSuchMethodError and establish() gives null, so
// this records what the app gives the builder and establish() returns a real descriptor (one end of
// a pipe). It is registered for the tests and the start in src/test/resources/robolectric.properties.
package vpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val excludedRoutes = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addRoute(prefix: IpPrefix): VpnService.Builder = builder.also { routes += prefix.toString() }

    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder = builder.also { excludedRoutes += prefix.toString() }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = this
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        return pipe[0]
    }

    companion object {
        /** The builder whose establish() ran last. */
        var last: ShadowVpnServiceBuilder? = null
    }
}
