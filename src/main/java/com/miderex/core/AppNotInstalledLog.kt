/*
 * Lazily builds the log text saying the given app is not installed.
 */
package com.miderex.core

class AppNotInstalledLog(private val appName : String) : () -> Any? {
    override fun invoke(): Any {
        return "the $appName does not installed on device"
    }
}
