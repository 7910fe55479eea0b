/*
 * Returns the given token with one space appended, so "id" becomes "id ".
 */
package app.dns

object DnsTokenSpacer : (String) -> String {

    override fun invoke(token: String) = "$token "
}
