/*
 * Supplies fixed message-error text, ending in a space, through a no-argument function.
 */
package app.dns

object MessageErrorLog : () -> String {

    override fun invoke() = "message error "
}
