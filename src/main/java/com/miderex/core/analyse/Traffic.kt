/*
 * A Parcelable traffic snapshot. writeToParcel writes the four longs in declaration order and
 * CREATOR reads them back in that same order, so the two must change together.
 */
package com.miderex.core.analyse

import android.os.Parcel
import android.os.Parcelable

/**
 * Bytes sent and received since the connection started, and the current speeds in bytes per second.
 */
data class Traffic(
    val uploadBytes: Long,
    val downloadBytes: Long,
    val uploadSpeed: Long,
    val downloadSpeed: Long
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(uploadBytes)
        dest.writeLong(downloadBytes)
        dest.writeLong(uploadSpeed)
        dest.writeLong(downloadSpeed)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR because Android looks up that static field when rebuilding a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<Traffic> {
        override fun createFromParcel(source: Parcel) =
            Traffic(source.readLong(), source.readLong(), source.readLong(), source.readLong())

        override fun newArray(size: Int) = arrayOfNulls<Traffic>(size)
    }
}
