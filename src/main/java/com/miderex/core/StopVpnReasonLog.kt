/*
 * Builds log text with the numeric stop reason passed in.
 */
package com.miderex.core

class StopVpnReasonLog(private val reason : Int) : () -> Any? {
    override fun invoke(): Any {
        return "stopVpn: reason is $reason"
    }
}
