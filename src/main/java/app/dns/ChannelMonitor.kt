/*
 * Multiplexes non-blocking channels onto one Selector: await suspends a coroutine for a single
 * readiness, and register keeps a callback for every readiness. Each channel's key carries a list
 * of waiters, and its interest set is kept as the OR of their ops. All changes to keys run as
 * queued tasks on the loop's thread, between selects, so only that thread touches the selector
 * until close joins the loop.
 */
package app.dns

import app.util.DebugLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * One Selector for every channel of a client, selected in a loop on Dispatchers.IO. Registrations
 * from other threads are queued and applied by the loop after a wakeup.
 */
class ChannelMonitor {
    /** op is waited for once, or on every readiness when repeat is set; fail ends a one-off wait. */
    private class Waiter(val op: Int, val repeat: Boolean, val onReady: () -> Unit, val fail: (Throwable) -> Unit = {})

    private val selector = Selector.open()
    private val tasks = ConcurrentLinkedQueue<() -> Unit>()
    @Volatile private var open = true

    @Suppress("UNCHECKED_CAST")
    private fun waiters(key: SelectionKey?) = key?.attachment() as MutableList<Waiter>?

    private val loop = GlobalScope.launch(Dispatchers.IO) {
        while (open) {
            // Blocks until a channel is ready or wakeup() is called; queued tasks run right after,
            // before ready keys are handled.
            selector.select()
            runTasks()
            for (key in selector.selectedKeys()) {
                val waiters = waiters(key) ?: continue
                try {
                    // E.g. a one-off OP_READ (1) waiter and a repeating OP_WRITE (4) waiter with
                    // readyOps 1: only the reader fires and is removed, and interest drops to 4.
                    val ready = waiters.filter { it.op and key.readyOps() != 0 }
                    waiters.removeAll { !it.repeat && it in ready }
                    key.interestOps(waiters.fold(0) { ops, w -> ops or w.op })
                    ready.forEach { it.onReady() }
                } catch (e: Exception) {
                    DebugLog.logError("channelmonitor", e)
                }
            }
            // Selected keys stay in the set until removed, so without this they would be handled
            // again.
            selector.selectedKeys().clear()
        }
    }

    private fun runTasks() {
        while (true) (tasks.poll() ?: break).invoke()
    }

    private fun submit(channel: SelectableChannel, waiter: Waiter) {
        if (!open) throw ClosedSelectorException()
        tasks.add {
            try {
                // The first wait registers the channel with no interest and an empty list; a
                // blocking or closed channel throws here and fails the waiter.
                val key = channel.keyFor(selector) ?: channel.register(selector, 0, mutableListOf<Waiter>())
                key.interestOps(key.interestOps() or waiter.op)
                waiters(key)?.add(waiter)
            } catch (e: Exception) {
                waiter.fail(e)
            }
        }
        selector.wakeup()
    }

    /** Suspends until channel (non-blocking) is ready for op. */
    suspend fun await(channel: SelectableChannel, op: Int) = suspendCancellableCoroutine<Unit> { cont ->
        val waiter = Waiter(op, false, { cont.resume(Unit) }, { cont.resumeWithException(it) })
        cont.invokeOnCancellation {
            // The removal is queued like a registration, so the list is only changed on the loop
            // thread.
            tasks.add { waiters(channel.keyFor(selector))?.remove(waiter) }
            selector.wakeup()
        }
        submit(channel, waiter)
    }

    /** Calls onReady on the selector's thread each time channel is ready for op. */
    fun register(channel: SelectableChannel, op: Int, onReady: () -> Unit) {
        submit(channel, Waiter(op, true, onReady))
    }

    /** Stops the loop on dispatcher, fails the awaits still pending and closes the selector. */
    fun close(dispatcher: CoroutineDispatcher): Job = GlobalScope.launch(dispatcher) {
        open = false
        selector.wakeup()
        // After the join the loop no longer touches the selector, and the tasks run next attach
        // any late waiters so they are failed too.
        loop.join()
        runTasks()
        selector.keys().forEach { key -> waiters(key)?.forEach { it.fail(ClosedSelectorException()) } }
        selector.close()
    }
}
