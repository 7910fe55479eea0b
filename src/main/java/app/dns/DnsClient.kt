/*
 * Sends one DNS message to the upstream address with a fresh dnsjava SimpleResolver, blocking
 * until the reply arrives.
 */
package app.dns

import app.vpn.config.DnsFlags
import org.xbill.DNS.Message
import org.xbill.DNS.SimpleResolver

/**
 * Asks the upstream DNS server directly, without the SOCKS5 server.
 */
class DnsClient {
    fun query(request: Message): Message = SimpleResolver(DnsFlags.upstreamDns()).send(request)
}
