/*
 * Supplies fixed text announcing that the local DNS server starts.
 */
package app.dns

object StartServerLog : () -> String {

    override fun invoke() = "start local dns server"
}
