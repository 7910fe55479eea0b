/*
 * Launches the engine binary with the proxy, the host server address and the interface descriptor
 * on its command line. Each process gets two daemon threads: one logs its merged output, and one
 * waits for its exit. The process field marks the current run; start, stop and the waiter's check
 * share the object's lock, so a replaced or stopped process exits silently. isTun2Closed reads
 * alive without the lock, and any name other than ENGINE counts as closed.
 */
package app.vpn.process

import android.content.Context
import app.util.DebugLog
import app.vpn.config.DnsFlags
import com.miderex.core.model.Proxy
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Runs the native tunnel engine (ENGINE in the app's native library folder) as a child process.
 * A failed start, or an exit that stop() did not ask for, is reported through onExit on a thread
 * of its own.
 */
class LibraryLoader(private val onExit: (Throwable) -> Unit) {

    @Volatile
    private var process: Process? = null

    /** Whether process is still running; set false by its waiter thread or by stop(). */
    @Volatile
    private var alive = false

    /**
     * Starts the engine on the interface descriptor tunFd: its traffic goes to the SOCKS5 server
     * proxy and its DNS queries to the host server. An engine already running is stopped first.
     */
    @Synchronized
    fun start(context: Context, proxy: Proxy?, tunFd: Int) {
        stop()
        val dns = DnsFlags.hostServerAddress()
        val started = try {
            // A null proxy throws here and is reported through onExit like any failed start.
            requireNotNull(proxy) { "no proxy for $ENGINE" }
            // stderr is merged into stdout, so one reader thread drains both.
            ProcessBuilder(
                File(context.applicationInfo.nativeLibraryDir, ENGINE).absolutePath,
                "--socks-server-addr", "${proxy.host}:${proxy.port}",
                "--dnsgw", "${dns.hostString}:${dns.port}",
                "--tunfd", tunFd.toString()
            ).redirectErrorStream(true).start()
        } catch (e: Exception) {
            // Reported on a new thread, so onExit never runs inside this synchronized call.
            thread(isDaemon = true) { onExit(e) }
            return
        }
        process = started
        alive = true
        thread(isDaemon = true) {
            try {
                started.inputStream.bufferedReader().forEachLine { line -> DebugLog.logMessage(ENGINE) { line } }
            } catch (e: IOException) {
                // The stream closes when the process is destroyed.
            }
        }
        thread(name = ENGINE, isDaemon = true) {
            val code = started.waitFor()
            synchronized(this@LibraryLoader) {
                // stop() or a newer start() has replaced this process, so its exit was asked for.
                if (process !== started) {
                    return@thread
                }
                alive = false
            }
            onExit(IOException("$ENGINE exited with code $code"))
        }
    }

    /** Stops the engine; its exit is then not reported. */
    @Synchronized
    fun stop() {
        val running = process ?: return
        // Cleared before destroy, so the waiter thread finds another process and stays silent.
        process = null
        alive = false
        running.destroy()
    }

    /** True when the named engine is not running. */
    fun isTun2Closed(name: String) = name != ENGINE || !alive

    companion object {
        const val ENGINE = "libbcde.so"
    }
}
