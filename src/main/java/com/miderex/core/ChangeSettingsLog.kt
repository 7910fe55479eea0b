/*
 * Builds settings-change log text with the id of whichever thread invokes it.
 */
package com.miderex.core

object ChangeSettingsLog : () -> Any? {
    override fun invoke(): Any {
        return "change vpn settings on thread: ${Thread.currentThread().id}"
    }
}
