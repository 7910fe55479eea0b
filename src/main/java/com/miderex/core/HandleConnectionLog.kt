/*
 * Builds log text showing the connection's file descriptor through its toString, or null when
 * absent.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

class HandleConnectionLog(private val descriptor : ParcelFileDescriptor?) : () -> Any? {
    override fun invoke(): Any {
        return "handleConnection sockfd is: ${descriptor}"
    }
}
