/*
 * Starts the engine on the interface descriptor and polls that descriptor on Dispatchers.IO; the
 * stopped flag settles once whether a lost descriptor is reported.
 */
package app.vpn.dispatch

import android.os.ParcelFileDescriptor
import app.vpn.process.LibraryLoader
import com.miderex.core.BaseVpnService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hands the interface to the engine and watches its descriptor once a second. When the
 * descriptor is closed or invalid before stop(), onLost runs once.
 * The monitor is also a ParcelFileDescriptor wrapping the one it watches, so the actions can keep
 * it as the service's interface: closing it stops the watch, then closes that descriptor.
 */
class FdMonitor(
    private val service: BaseVpnService,
    private val loader: LibraryLoader,
    private val descriptor: ParcelFileDescriptor,
    private val onLost: () -> Unit
) : ParcelFileDescriptor(descriptor) {

    private val stopped = AtomicBoolean(false)
    private var job: Job? = null

    fun start() {
        // The engine gets the raw descriptor number; this monitor keeps ownership of the
        // descriptor.
        loader.start(service, service.currentProxy, descriptor.fd)
        job = GlobalScope.launch(Dispatchers.IO) {
            while (!stopped.get() && isOpen()) {
                delay(1000L)
            }
            // Fails if stop() ran after the loop ended, so a deliberate stop is never reported as
            // lost.
            if (stopped.compareAndSet(false, true)) {
                onLost()
            }
        }
    }

    fun stop() {
        stopped.set(true)
        job?.cancel()
    }

    override fun close() {
        // Stopping first keeps the close below from being seen as a lost descriptor.
        stop()
        super.close()
    }

    private fun isOpen() = try {
        // fd throws once the descriptor is closed, which counts as closed too.
        descriptor.fd >= 0 && descriptor.fileDescriptor.valid()
    } catch (e: Exception) {
        false
    }
}
