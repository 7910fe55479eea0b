/*
 * start records baseline counters and runs a loop on Dispatchers.IO that replaces traffic with a
 * fresh Traffic each second: totals against the baseline, speeds against the previous sample.
 * Readers on other threads get the sample from the volatile field or through currentTraffic.
 */
package app.vpn.dispatch

import android.content.Context
import android.net.TrafficStats
import com.miderex.core.BaseVpnService
import com.miderex.core.analyse.Traffic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Samples the traffic (TrafficStats' totals, which the tunnel's traffic is part of) once a second
 * from start(): bytes since start and the speeds over the last second. Each sample is
 * broadcast through service.updateCurrentTraffic().
 */
class TrafficMonitor(context: Context, private val service: BaseVpnService) {

    /** The latest sample; null before start(). */
    @Volatile
    var traffic: Traffic? = null
        private set

    private var startTime = 0L
    private var job: Job? = null

    /** The latest sample and the milliseconds since start(). */
    fun currentTraffic() = Pair(traffic, System.currentTimeMillis() - startTime)

    fun start() {
        // TrafficStats counts since boot, so these baselines make the totals start at 0.
        val startTx = bytes(TrafficStats.getTotalTxBytes())
        val startRx = bytes(TrafficStats.getTotalRxBytes())
        startTime = System.currentTimeMillis()
        traffic = Traffic(0L, 0L, 0L, 0L)
        job = GlobalScope.launch(Dispatchers.IO) {
            var lastTx = startTx
            var lastRx = startRx
            var lastTime = startTime
            while (isActive) {
                delay(1000L)
                val tx = bytes(TrafficStats.getTotalTxBytes())
                val rx = bytes(TrafficStats.getTotalRxBytes())
                val now = System.currentTimeMillis()
                // At least 1 ms, so a clock step backwards or a zero interval cannot divide by
                // zero.
                val millis = (now - lastTime).coerceAtLeast(1L)
                // E.g. 150,000 more bytes sent over a 1,250 ms interval give 150,000 * 1000 / 1250
                // = 120,000 B/s.
                traffic = Traffic(
                    bytes(tx - startTx), bytes(rx - startRx),
                    bytes(tx - lastTx) * 1000L / millis, bytes(rx - lastRx) * 1000L / millis
                )
                lastTx = tx
                lastRx = rx
                lastTime = now
                // Called after traffic is replaced, so listeners read the new sample.
                service.updateCurrentTraffic()
            }
        }
    }

    fun stop() {
        // The last sample stays in traffic after stop.
        job?.cancel()
    }

    // TrafficStats.UNSUPPORTED is -1; a counter reset gives a negative difference.
    private fun bytes(count: Long) = count.coerceAtLeast(0L)
}
