/*
 * Fixed tunnel and DNS settings shared by the service, the engine launcher and the DNS code.
 */
package app.vpn.config

import app.util.DebugLog
import java.net.InetSocketAddress

/**
 * Tunnel addresses and the flags the service reports to bound clients.
 */
object DnsFlags {

    /** DNS server announced on the interface; the engine hands its queries to the host server. */
    fun dnsServer() = "172.19.0.2"

    /** Address of the interface (a /30). */
    fun localAddress() = "172.19.0.1"

    /** The proxy protocol the engine speaks. */
    fun proxyLabel() = "socks5"

    /** 1 in a debug build (DebugLog on), else 0. */
    fun buildFlag() = if (DebugLog.DEBUG) 1 else 0

    fun versionName() = "1.0"

    /** 1: the engine runs as a child process of the service. */
    fun daemonFlag() = 1

    /** Local UDP address HostServer listens on; the engine sends the tunnel's DNS queries here. */
    fun hostServerAddress() = InetSocketAddress("127.0.0.1", 5450)

    /**
     * Upstream DNS reached through the SOCKS5 server: system property "vpn.dns.upstream" as
     * "host:port", default 8.8.8.8:53.
     */
    fun upstreamDns(): InetSocketAddress {
        val value = System.getProperty("vpn.dns.upstream") ?: "8.8.8.8:53"
        return InetSocketAddress(value.substringBeforeLast(':'), value.substringAfterLast(':').toInt())
    }
}
