/*
 * Matches by suffix: with "a.com" listed, "x.a.com" matches but "xa.com" does not.
 */
package app.dns

/**
 * Host names, each matching itself and its subdomains.
 */
class HostsSource(private val hosts: Set<String>) {
    fun matches(host: String): Boolean = host in hosts || hosts.any { host.endsWith(".$it") }
}
