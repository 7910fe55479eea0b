/*
 * Closes the held file descriptor when invoked; a null descriptor is skipped and yields null.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

class CloseOldDescriptor(private val descriptor : ParcelFileDescriptor?) {
    operator fun invoke(): Unit? {
        return descriptor?.close()
    }
}
