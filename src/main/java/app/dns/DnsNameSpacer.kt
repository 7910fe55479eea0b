/*
 * Returns the given DNS name followed by one space, so "a.com" becomes "a.com ".
 */
package app.dns

object DnsNameSpacer : (String) -> String {

    override fun invoke(dnsName: String) = "$dnsName "
}
