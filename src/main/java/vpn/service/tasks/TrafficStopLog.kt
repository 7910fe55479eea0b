/*
 * Supplies a log message; the elapsed time is computed at each invoke, not at construction.
 */
package vpn.service.tasks

/**
 * Time the stop took, read when invoked: stopTime 1000 and now 1250 gives 250 ms.
 */
class TrafficStopLog(private val stopTime: Long) : () -> String {
    override fun invoke(): String {
        return "stopVpn components stopped in ${System.currentTimeMillis() - stopTime} ms"
    }
}
