package app.vpn.dispatch

import android.net.VpnService
import app.util.DebugLog
import app.vpn.process.LibraryLoader
import com.miderex.core.model.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * While the engine runs, measures every minute the TCP connect time to the pending (standby)
 * proxy, and logs it.
 */
class PingChecker(
    private val service: VpnService,
    private val loader: LibraryLoader,
    private val proxy: Proxy
) {
    private var job: Job? = null

    fun start() {
        job = GlobalScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(60 * 1000L)
                if (!loader.isTun2Closed(LibraryLoader.ENGINE)) {
                    val time = service.connectTime(proxy)
                    DebugLog.logMessage("PingChecker") { "$proxy ping $time ms" }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
