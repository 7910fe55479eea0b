/*
 * Builds log text showing the given intent's toString, or null.
 */
package com.miderex.core

import android.content.Intent

class IntentLog(private val intent : Intent?) : () -> Any? {
    override fun invoke(): Any {
        return "intent: $intent"
    }
}
