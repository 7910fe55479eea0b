/*
 * Supplies fixed log text noting that the guarded process poll has exited.
 */
package com.miderex.core

object GuardedPollExitLog : () -> Any?{
    override fun invoke(): Any {
        return "guarded process poll exit"
    }
}
