/*
 * Builds replace log text with the id of the invoking thread.
 */
package com.miderex.core

object ReplaceOtherVpnLog : () -> Any? {
    override fun invoke(): Any {
        return "replace other vpn on thread: ${Thread.currentThread().id}"
    }
}
