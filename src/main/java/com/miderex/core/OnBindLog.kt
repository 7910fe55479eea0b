/*
 * Builds log text recording the bind action, which may be null.
 */
package com.miderex.core

class OnBindLog(private val action : String?) : () -> Any? {
    override fun invoke(): Any {
        return "onBind action=${action}"
    }
}
