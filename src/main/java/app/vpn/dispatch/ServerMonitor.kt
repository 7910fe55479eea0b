/*
 * Runs a cancellable loop on Dispatchers.Default that asks the service for a traffic report with
 * its current state.
 */
package app.vpn.dispatch

import android.content.Context
import com.miderex.core.BaseVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Has the service report its traffic log, with the connection state, every minute from start().
 */
class ServerMonitor(context: Context, private val service: BaseVpnService) {

    private var job: Job? = null

    fun start() {
        job = GlobalScope.launch(Dispatchers.Default) {
            while (isActive) {
                // No report at start: the first comes a minute later, then one per minute.
                delay(60 * 1000L)
                service.reportTrafficStatus(service.getConnectionState())
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
