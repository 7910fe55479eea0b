/*
 * Supplies fixed log text marking the start of an interface replacement.
 */
package com.miderex.core

object ReplaceOtherStartLog : () -> Any?{
    override fun invoke(): Any {
        return "replace other start"
    }
}
