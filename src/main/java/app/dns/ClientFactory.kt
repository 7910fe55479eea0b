/*
 * Supplies a new DnsClient each time it is invoked, as a factory function.
 */
package app.dns

object ClientFactory : () -> DnsClient {
    override fun invoke() = DnsClient()
}
