/*
 * Formats a log line giving the byte count of one DNS request.
 */
package app.dns

class RequestSizeLog(private val request: ByteArray) : () -> String {

    override fun invoke() = "new dns request size=${request.size}"
}
