/*
 * Builds log text from an exception's message when releasing a semaphore fails.
 */
package com.miderex.core

class ReleaseSemaphoreErrorLog(private val error : Exception) : () -> Any? {
    override fun invoke(): Any {
        return "release semaphore error=${error.message}"
    }
}
