/*
 * Builds log text saying whether a descriptor was obtained and how many milliseconds passed since
 * startTime, measured when invoked rather than when constructed.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

class ReplaceOtherEndLog(private val descriptor : ParcelFileDescriptor?, private val startTime : Long) : () -> Any? {
    override fun invoke(): Any {
        return "replace other end ${descriptor != null} time=${System.currentTimeMillis() - startTime}"
    }
}
