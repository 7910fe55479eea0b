/*
 * Builds, when called, warning text saying the named app is not installed.
 */
package com.miderex.core

class AppNotInstalledWarning(private val appName : String) : () -> Any? {
    override fun invoke(): Any {
        return "the $appName does not installed on device"
    }
}
