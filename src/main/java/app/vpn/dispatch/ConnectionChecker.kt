/*
 * Runs a cancellable measuring loop on Dispatchers.IO between start and stop, and times a
 * protected TCP connect to the proxy through connectTime.
 */
package app.vpn.dispatch

import android.net.VpnService
import app.util.DebugLog
import app.vpn.process.LibraryLoader
import com.miderex.core.model.Proxy
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * While the engine runs, measures every period milliseconds (30 s) the TCP connect time to the
 * server, and logs it; -1 means unreachable.
 */
open class ConnectionChecker(
    private val service: VpnService,
    private val loader: LibraryLoader,
    private val proxy: Proxy,
    private val period: Long = 30 * 1000L
) {
    private var job: Job? = null

    fun start() {
        job = GlobalScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The first measurement comes one full period after start, 30 s by default.
                delay(period)
                if (!loader.isTun2Closed(LibraryLoader.ENGINE)) {
                    // Blocks this IO thread for up to 5 s when the proxy does not answer.
                    val time = service.connectTime(proxy)
                    DebugLog.logMessage(javaClass.simpleName) { "$proxy connect $time ms" }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}

/**
 * Milliseconds a TCP connect to the proxy takes outside the tunnel (the socket is protected), or
 * -1 when it fails within 5 s.
 */
internal fun VpnService.connectTime(proxy: Proxy): Long = try {
    SocketChannel.open().use { channel ->
        runCatching { protect(channel.socket()) }
        val start = System.currentTimeMillis()
        // The InetSocketAddress is built after start, so a name lookup for proxy.host counts
        // toward the time.
        channel.socket().connect(InetSocketAddress(proxy.host, proxy.port), 5000)
        System.currentTimeMillis() - start
    }
} catch (e: Exception) {
    -1L
}
