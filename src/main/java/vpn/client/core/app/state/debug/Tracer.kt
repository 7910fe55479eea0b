/*
 * Keeps one shared list of step labels stamped with the milliseconds since the last reset; every
 * method locks the instance, so threads can trace at once and steps() hands back a copy.
 */
package vpn.client.core.app.state.debug

import android.os.SystemClock

/**
 * Records the startup steps with their time since the last reset, e.g. "fabric +12 ms".
 */
class Tracer private constructor() {
    private val steps = mutableListOf<String>()
    private var start = SystemClock.elapsedRealtime()

    @Synchronized
    fun reset() {
        steps.clear()
        start = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun trace(step: String) {
        steps.add("$step +${SystemClock.elapsedRealtime() - start} ms")
    }

    /**
     * The steps traced since the last reset, oldest first.
     */
    @Synchronized
    fun steps(): List<String> = steps.toList()

    companion object {
        @JvmField
        val instance = Tracer()
    }
}
