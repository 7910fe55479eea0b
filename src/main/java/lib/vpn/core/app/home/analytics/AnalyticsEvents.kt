/*
 * Formats every event into one text line and sends the same line to Log under the tag "analytics"
 * and to CrashReporter.logMessage. All public methods go through write and differ only in which
 * page and pairs they pass. logScreen and trackScreen, for example, both write a screen_view event
 * whose page is the screen name.
 */
package lib.vpn.core.app.home.analytics

import android.util.Log
import app.pref.CrashReporter

/**
 * Analytics events. Each event is written as one line, "event <name> page=<page> key=value ...",
 * to the crash reporter's log.
 */
object AnalyticsEvents {
    @JvmField
    val instance = this

    private const val TAG = "analytics"

    fun track(event: String) = write(event, null)

    /**
     * With a null action the event is written with its page alone, e.g. ("connect", "home", null)
     * gives "event connect page=home".
     */
    fun track(event: String, page: String, action: String?) =
        if (action == null) write(event, page) else write(event, page, "action" to action)

    /**
     * An answer to a shown event, e.g. ("stop_dialog", "stop_confirm", "yes", source).
     */
    fun trackAction(
        event: String,
        action: String,
        value: String,
        source: String?,
        vararg params: Pair<String, String>
    ) {
        // The order is fixed: action first, then source when not null, then params;
        // ("stop_dialog", "stop_confirm", "yes", "home") writes "event stop_dialog
        // stop_confirm=yes source=home".
        val answer = arrayOf(action to value) + listOfNotNull(source?.let { "source" to it })
        write(event, null, *answer, *params)
    }

    fun logEvent(name: String, vararg params: Pair<String, String>) = write(name, null, *params)

    fun logEvent(name: String, page: String, vararg params: Pair<String, String>) = write(name, page, *params)

    fun logSingleEvent(name: String) = write(name, null)

    fun logScreen(name: String) = write("screen_view", name)

    fun trackScreen(name: String) = write("screen_view", name)

    fun trackEvent(name: String, page: String, vararg params: Pair<String, String>) = write(name, page, *params)

    fun trackEvent(name: String, page: String, action: String) = write(name, page, "action" to action)

    private fun write(name: String, page: String?, vararg params: Pair<String, String>) {
        val line = StringBuilder("event ").append(name)
        // The page field is left out when page is null, as for track(event) and logEvent without a
        // page.
        if (page != null) line.append(" page=").append(page)
        // Pairs are appended in the order given, each as key=value, without quoting or escaping.
        for ((key, value) in params) line.append(' ').append(key).append('=').append(value)
        Log.i(TAG, line.toString())
        CrashReporter.logMessage(line.toString())
    }
}
