package com.supervip.vpn.dns

import android.content.Intent
import com.free.vpn.shoora.VpnAppService
import com.miderex.core.model.Proxy
import com.supervip.vpn.host.VpnHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import org.xbill.DNS.Rcode
import org.xbill.DNS.Type
import java.net.DatagramSocket
import java.net.InetSocketAddress

/** Local DNS: while the service is connected, HostServer (127.0.0.1:5450) resolves through the VPN server. */
@RunWith(RobolectricTestRunner::class)
class HostServerJobTest {
    /**
     * The port counts as free if a bind to it succeeds; the probe socket is closed at once.
     */
    private fun hostServerPortFree() = runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", 5450)).close() }.isSuccess

    /**
     * Starts the service with the action prefixed by the core package name, without pumping;
     * callers wait on the service state instead.
     */
    private fun send(host: VpnHost, action: String, extras: Intent.() -> Unit = {}) =
        host.app.startService(Intent(host.app, VpnAppService::class.java).setAction("com.miderex.core.$action").apply(extras))

    @Test
    fun connectedServiceResolvesThroughVpnServer() = Dnsmasq("10.9.8.7 known.test\n").use { dns ->
        Microsocks().use { socks ->
            System.setProperty("vpn.dns.upstream", dns.address)
            val host = VpnHost()
            ShadowVpnService.setPrepareResult(null) // the user consented to the VPN before
            val service = host.service.get()
            until(120) { hostServerPortFree() } // another test's service may still hold it
            send(host, "VPN_SERVICE_ACTION_CONNECT") {
                putParcelableArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST",
                    arrayListOf(Proxy("test", "127.0.0.1", socks.port, isSelected = true)))
            }
            assertTrue("connected", host.waitFor { service.getConnectionState() == 2 })

            assertEquals("10.9.8.7", query(5450, "known.test").ip())
            // Proves the query went through socks: microsocks logged a connection to dnsmasq's
            // address.
            assertTrue(socks.connections().toString(), socks.connections().any { it.endsWith("connected to ${dns.address}") })
            // A name missing from the hosts file comes back REFUSED.
            assertEquals(Rcode.REFUSED, query(5450, "unknown.test").rcode)
            assertEquals("172.19.0.3", query(5450, "4711VB2XLIGHTXCOMXY1").ip())
            // The proxy carries no IPv6: AAAA is refused locally, though dnsmasq knows the name.
            assertEquals(Rcode.SERVFAIL, query(5450, "known.test", Type.AAAA).rcode)

            dns.close()
            assertEquals("10.9.8.7", query(5450, "known.test").ip()) // from the cache
            // An uncached name with the upstream gone comes back SERVFAIL.
            assertEquals(Rcode.SERVFAIL, query(5450, "other.test").rcode)

            send(host, "VPN_SERVICE_ACTION_DISCONNECT")
            assertTrue("disconnected", host.waitFor { service.getConnectionState() == 0 })
            // After the disconnect the bind succeeds, so HostServer released the port.
            assertTrue("HostServer stopped", hostServerPortFree())
            host.shutdown()
        }
    }
}
