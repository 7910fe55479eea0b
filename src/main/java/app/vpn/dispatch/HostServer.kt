/*
 * Owns a Dns2Socks5Client bound to the host server address. start and stop block the caller
 * through runBlocking, and a proxy on a different host or port replaces the client.
 */
package app.vpn.dispatch

import app.dns.Dns2Socks5Client
import app.dns.HostsSource
import app.dns.RemoteDns
import app.vpn.config.DnsFlags
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The service's local DNS server: a Dns2Socks5Client on DnsFlags.hostServerAddress() that forwards
 * queries through the current proxy's SOCKS5 server to the upstream DNS.
 */
class HostServer(service: BaseVpnService, private var proxy: Proxy,
                 private val getHost: (String, String) -> List<String>,
                 private val insertHost: (String, String, List<String>) -> Unit,
                 private val logHost: (String) -> Unit) {

    /**
     * Created here but not bound; start() must run before queries are served.
     */
    private var client = newClient()

    private fun newClient(): Dns2Socks5Client {
        val socks5Server = InetSocketAddress(proxy.host, proxy.port)
        // Name lookups run the blocking InetAddress.getAllByName on the IO dispatcher.
        return Dns2Socks5Client({ withContext(Dispatchers.IO) { InetAddress.getAllByName(it) } }, RemoteDns(DnsFlags.upstreamDns()),
            socks5Server, socks5Server, HostsSource(emptySet()), null, proxy, getHost, insertHost, logHost)
    }

    /** Binds the local address; when this returns, queries are answered. */
    fun start() {
        runBlocking { client.start(DnsFlags.hostServerAddress()) }
        client.setReady(true)
    }

    /** The same SOCKS5 server only renames the cache; another one gets a new client. */
    fun updateProxy(proxy: Proxy) {
        val moved = proxy.host != this.proxy.host || proxy.port != this.proxy.port
        this.proxy = proxy
        if (!moved) return client.setProxy(proxy)
        // The old client must free the shared local address before the new one binds it.
        stop()
        client = newClient()
        start()
    }

    /** Stops the client; when this returns, its local address is free again. */
    fun stop() = runBlocking { client.shutdown(this) }
}
