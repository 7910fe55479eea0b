/*
 * Builds start-command log text with the intent's action, null when the intent is null, and the
 * invoking thread id.
 */
package com.miderex.core

import android.content.Intent

class OnStartCommandLog(private val intent : Intent?) : () -> Any? {
    override fun invoke(): Any {
        return "onStartCommand ${intent?.action} on thread=${Thread.currentThread().id}"
    }
}
