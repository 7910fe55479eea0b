/*
 * Runs Dns2Socks5Client against real dnsmasq and microsocks processes and queries it over UDP on a
 * free port. start builds a client whose remote DNS is dnsmasq, reached through the socks server;
 * the bypass server defaults to that same server, and the proxy name keys the cache. listen binds
 * the client. age rewrites the private update-time map to push entries past the refresh and expiry
 * limits. After each test every client is shut down and the bypass flag, a global on
 * BaseVpnService, is reset.
 */
package com.supervip.vpn.dns

import app.dns.Dns2Socks5Client
import app.dns.HostsSource
import app.dns.RemoteDns
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** The rules the local DNS rests on: the cache (per host and proxy name, refresh, expiry), the SOCKS5 encoding, the bypass server, the shutdown. */
@RunWith(RobolectricTestRunner::class)
class Dns2Socks5ClientTest {
    /**
     * A port found free by binding 0 and closing; the client binds it in listen.
     */
    private val port = DatagramSocket(0).use { it.localPort }
    private val clients = mutableListOf<Dns2Socks5Client>()

    /**
     * The proxy points at the same socks port under the given name, so switching only the name
     * later changes which cache entries apply.
     */
    private fun start(dns: Dnsmasq, server: Microsocks, bypassServer: Microsocks = server, name: String = "a") =
        Dns2Socks5Client({ emptyArray() }, RemoteDns(InetSocketAddress("127.0.0.1", dns.port)),
            InetSocketAddress("127.0.0.1", server.port), InetSocketAddress("127.0.0.1", bypassServer.port), HostsSource(emptySet()),
            null, Proxy(name, "127.0.0.1", server.port), { _, _ -> emptyList() }, { _, _, _ -> }, {}).also { clients += it }

    /**
     * runBlocking waits until start returns, so the socket is bound before the first query.
     */
    private fun Dns2Socks5Client.listen() = apply { runBlocking { start(InetSocketAddress("127.0.0.1", port)) } }

    /** Dates every cache entry back by minutes (the client keeps the update times in a private map). */
    private fun Dns2Socks5Client.age(minutes: Long) {
        @Suppress("UNCHECKED_CAST")
        val times = Dns2Socks5Client::class.java.getDeclaredField("hostUpdateTimes").apply { isAccessible = true }
            .get(this) as MutableMap<Int, Long>
        // Every entry gets the same time, minutes ago; 41 puts them past the 40-minute refresh but
        // inside the 60-minute expiry.
        times.replaceAll { _, _ -> System.currentTimeMillis() - minutes * 60_000 }
    }

    @After
    fun stop() {
        // The flag is global, so it is reset to keep it from leaking into the next test.
        BaseVpnService.IS_BYPASS_ENABLED = false
        clients.forEach { runBlocking { it.shutdown(this) } }
    }

    @Test
    fun cacheIsPerProxyNameRefreshedAfter40MinutesDroppedAfter60() = Dnsmasq("10.0.0.1 known.test\n").use { dns ->
        Microsocks().use { socks ->
            val client = start(dns, socks).listen()
            fun ip() = query(port, "known.test").ip()
            assertEquals("10.0.0.1", ip())
            dns.set("10.0.0.2", "known.test")
            assertEquals("10.0.0.1", ip())
            client.setProxy(Proxy("b", "127.0.0.1", socks.port))
            // Proxy "b" has no entry, so the query goes to dnsmasq and gets the new address.
            assertEquals("10.0.0.2", ip())
            client.setProxy(Proxy("a", "127.0.0.1", socks.port))

            client.age(41)
            assertEquals("stale entry still served", "10.0.0.1", ip())
            until { ip() == "10.0.0.2" } // refreshed in the background

            dns.set("10.0.0.3", "known.test")
            client.age(61)
            // Past 60 minutes the entry is dropped, so the query is forwarded and sees 10.0.0.3.
            assertEquals("expired entry forwarded", "10.0.0.3", ip())
        }
    }

    @Test
    fun bypassHostsGoThroughTheBypassServerOnlyWhenEnabled() =
        Dnsmasq("10.0.0.5 www.google-analytics.com\n10.0.0.6 known.test\n").use { dns ->
            Microsocks().use { socks ->
                Microsocks().use { bypass ->
                    start(dns, socks, bypass).apply { cacheEnabled = false }.listen()
                    // With bypass disabled, even the bypass host goes through the main socks
                    // server.
                    assertEquals("10.0.0.5", query(port, "www.google-analytics.com").ip())
                    BaseVpnService.IS_BYPASS_ENABLED = true
                    assertEquals("10.0.0.5", query(port, "www.google-analytics.com").ip())
                    assertEquals("10.0.0.6", query(port, "known.test").ip())
                    // Main socks carried the first analytics query and known.test (2); the bypass
                    // server carried only the second analytics query (1).
                    assertEquals(listOf(2, 1), listOf(socks.connections().size, bypass.connections().size))
                }
            }
        }

    @Test
    fun shutdownEndsTheClientsTwoThreads() = Dnsmasq("").use { dns ->
        Microsocks().use { socks ->
            val client = start(dns, socks).listen()
            runBlocking { client.shutdown(this) }
            for (name in listOf("dispatcher", "selectorDispatcher")) {
                val dispatcher = Dns2Socks5Client::class.java.getDeclaredField(name).apply { isAccessible = true }.get(client)
                // The dispatchers are private, so they are read by reflection; awaitTermination is
                // true only if each executor ended within 5 seconds.
                assertTrue(name, ((dispatcher as ExecutorCoroutineDispatcher).executor as ExecutorService).awaitTermination(5, TimeUnit.SECONDS))
            }
        }
    }

    @Test
    fun socks5RequestEncoding() {
        val query = byteArrayOf(7, 8, 9)
        val tcp = RemoteDns(InetSocketAddress("127.0.0.1", 5353)).encodeTcpRequest(ByteBuffer.wrap(query))
        // The greeting goes alone first (microsocks drops bytes sent before its reply), then CONNECT, then the
        // length-prefixed query.
        assertEquals(3, tcp.limit())
        assertArrayEquals(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, 0x14, 0xe9.toByte(), 0, 3, 7, 8, 9), tcp.array())

        // Unresolved, so the name rather than an address goes into the UDP header.
        val remote = RemoteDns(InetSocketAddress.createUnresolved("dns.test", 53))
        val udp = remote.encodeUdpRequest(ByteBuffer.wrap(query))
        assertArrayEquals(byteArrayOf(0, 0, 0, 3, 8) + "dns.test".toByteArray() + byteArrayOf(0, 53, 7, 8, 9), udp.array())
        // Decoding strips that header in place, so the remaining bytes are exactly the query
        // again.
        remote.decodeUdpResponse(udp)
        assertArrayEquals(query, ByteArray(udp.remaining()).also { udp.get(it) })
    }
}
