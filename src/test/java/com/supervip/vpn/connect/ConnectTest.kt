package com.supervip.vpn.connect

import com.supervip.vpn.host.ShadowVpnServiceBuilder
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpn.sdk.core.ping.PingChecker

/** Connect: the connect button connects through the VPN service; the home screen follows. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Test
    fun connectButtonReachesConnected() {
        val host = VpnHost()
        val main = host.openHome()
        PingChecker.saveBlockList(arrayListOf(host.app.packageName)) // an app kept out of the VPN
        host.tapConnectUntilConsent(main)
        // The consent screen is the activity started for result, and it must carry request code 1.
        assertEquals(1, main.consentRequest().requestCode)
        assertTrue(main.shows(R.id.textConnecting) && !main.shows(R.id.btnConnect))

        host.consent = true
        assertTrue(host.waitFor(main) { model.state.isConnected() })
        // Advances the looper two seconds so the screen's delayed steps after Connected have run
        // before the visibility checks.
        idle(2000)
        assertFalse(main.shows(R.id.btnConnect))
        assertTrue(listOf(R.id.layoutConnectButton, R.id.layoutSpeed, R.id.textConnectTime, R.id.appListView).all(main::shows))

        // The service runs the chosen server (the lightest free one) on a new interface.
        val service = host.service.get()
        // State 2 is connected, the same value VpnServiceTest's recorder waits for after a
        // connect.
        assertEquals(2, service.getConnectionState())
        assertEquals("127.0.0.1:1080", service.currentProxy?.let { "${it.host}:${it.port}" })
        val tun = ShadowVpnServiceBuilder.lastEstablished
        // Pairing the two lists checks the interface address and its DNS server in one assertion.
        assertEquals(listOf("172.19.0.1/30") to listOf("172.19.0.2"), tun.addresses to tun.dnsServers)
        assertTrue(host.app.packageName in tun.disallowedApplications)
        assertFalse(service.localServer!!.isTun2Closed("libbcde.so"))
        host.shutdown()
    }
}
