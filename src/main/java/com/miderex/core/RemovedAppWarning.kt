/*
 * Supplies fixed warning text that an app may have been removed.
 */
package com.miderex.core

object RemovedAppWarning : () -> Any?{
    override fun invoke(): Any {
        return "this app may has been removed on you phone"
    }
}
