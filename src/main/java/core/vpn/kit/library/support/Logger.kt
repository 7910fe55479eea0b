/*
 * Gives a class logging methods tagged with its own TAG at the Log levels d, i, w, v and e.
 * Several names are aliases: logInfo calls info, logDebug calls log, and logException calls
 * logError.
 */
package core.vpn.kit.library.support

import android.util.Log
import app.pref.CrashReporter

/**
 * Logging mixin. Every line goes to android.util.Log under [TAG]; exceptions given to logError and
 * logException are also recorded by the crash reporter, and logEvent lines join its log.
 */
interface Logger {
    /**
     * Supplied by the implementing class; every Log call and every CrashReporter message here
     * carries it.
     */
    val TAG: String

    fun log(text: String) {
        Log.d(TAG, text)
    }

    fun log(exception: Throwable) {
        Log.w(TAG, exception)
    }

    /**
     * With forRelease the line is also kept in the crash reporter's log.
     */
    fun log(text: String, exception: Throwable, forRelease: Boolean = false) {
        Log.w(TAG, text, exception)
        // The message is built from the exception's toString, e.g. "Net: retry:
        // java.io.IOException: timeout".
        if (forRelease) CrashReporter.logMessage("$TAG: $text: $exception")
    }

    fun info(text: String) {
        Log.i(TAG, text)
    }

    fun warn(text: String) {
        Log.w(TAG, text)
    }

    fun logInfo(text: String) = info(text)

    fun logDebug(text: String) = log(text)

    fun logTag(text: String) {
        Log.v(TAG, text)
    }

    fun logEvent(text: String) {
        Log.i(TAG, text)
        // Unlike info, this also passes the line to CrashReporter, prefixed as "TAG: text".
        CrashReporter.logMessage("$TAG: $text")
    }

    fun traceCall(text: String) {
        Log.v(TAG, "call: $text")
    }

    fun logError(exception: Throwable) {
        // With no text given, the exception's toString serves as the log message.
        Log.e(TAG, exception.toString(), exception)
        CrashReporter.recordException(exception)
    }

    fun logError(text: String, exception: Throwable) {
        Log.e(TAG, text, exception)
        CrashReporter.recordException(exception)
    }

    /**
     * Both overloads are aliases of logError, so they also record the exception.
     */
    fun logException(exception: Throwable) = logError(exception)

    fun logException(text: String, exception: Throwable) = logError(text, exception)
}
