/*
 * Builds server-change log text with the id of the thread that invokes it.
 */
package com.miderex.core

object ChangeServersLog : () -> Any? {
    override fun invoke(): Any {
        return "change vpn servers on thread: ${Thread.currentThread().id}"
    }
}
