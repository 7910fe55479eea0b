/*
 * Builds notification-setting change log text with the id of the thread that invokes it.
 */
package com.miderex.core

object ChangeNotificationLog : () -> Any? {
    override fun invoke(): Any {
        return "change vpn notification setting: ${Thread.currentThread().id}"
    }
}
