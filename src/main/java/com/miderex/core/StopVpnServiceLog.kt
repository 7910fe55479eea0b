/*
 * Builds stop log text with the reason and the id of the invoking thread.
 */
package com.miderex.core

class StopVpnServiceLog(private val reason : Int) : () -> Any? {
    override fun invoke(): Any {
        return "stop vpn service for $reason thread: ${Thread.currentThread().id}"
    }
}
