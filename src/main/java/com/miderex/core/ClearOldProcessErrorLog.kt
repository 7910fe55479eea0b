/*
 * Supplies fixed log text for an error while clearing an old process.
 */
package com.miderex.core

object ClearOldProcessErrorLog : () -> Any? {
    override fun invoke(): Any {
        return "clear old process error"
    }
}
