/*
 * debounce keeps its timer in a variable captured by each listener it returns, and delay hands the
 * block to InitHelper.instance.runDelayed.
 */
package lib.vpn.core.common.click

import android.os.SystemClock
import android.view.View
import app.init.InitHelper
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * Timing helpers: click debounce, main-thread delay, the IO context and list slicing.
 */
object DelayUtils {
    /**
     * Minimum gap in milliseconds between two clicks one listener accepts.
     */
    private const val CLICK_INTERVAL = 500L

    /**
     * Runs block on a click unless the same listener accepted one less than 500 ms before.
     */
    @JvmStatic
    fun debounce(block: () -> Unit): View.OnClickListener {
        // Each debounce call captures its own variable, so one listener set on several views makes
        // those views share one timer.
        var lastClick = 0L
        return View.OnClickListener {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
            // gap can't go negative.
            val now = SystemClock.elapsedRealtime()
            // Zero marks "no click yet". Rejected clicks don't move the timer: clicks at 1000,
            // 1300 and 1600 ms run at 1000 and 1600.
            if (lastClick == 0L || now - lastClick >= CLICK_INTERVAL) {
                lastClick = now
                block()
            }
        }
    }

    @JvmStatic
    fun ioDispatcher(): CoroutineContext = Dispatchers.IO

    /**
     * Runs block on the main thread after time milliseconds.
     */
    @JvmStatic
    fun delay(time: Long, block: () -> Unit) {
        InitHelper.instance.runDelayed(time, block)
    }

    /**
     * Elements from index from (inclusive) to to (exclusive), both clamped to the list: slicing
     * 3 elements with 0..5 gives all 3.
     */
    @JvmStatic
    fun <T> slice(list: List<T>, from: Int, to: Int): List<T> {
        val end = minOf(to, list.size)
        val start = from.coerceAtLeast(0)
        // toList copies the range, so later changes to list don't show in the result; from beyond
        // the end, or from not below to, gives an empty list.
        return if (start >= end) emptyList() else list.subList(start, end).toList()
    }
}
