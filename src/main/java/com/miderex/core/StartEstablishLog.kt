/*
 * Builds log text for the start of establishing the service, with the invoking thread's id.
 */
package com.miderex.core

object StartEstablishLog : () -> Any? {
    override fun invoke(): Any {
        return "start establishing the vpn service at thread: ${Thread.currentThread().id}"
    }
}
