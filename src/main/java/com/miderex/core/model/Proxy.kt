/*
 * A Parcelable proxy entry whose writeToParcel and CREATOR must stay in step. Name and host travel
 * as strings, then port and the three flags as ints, each flag written as 1 or 0.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A SOCKS5 server the service tunnels through. isEnabled: the server also carries IPv6 (when false,
 * AAAA queries are refused locally).
 */
class Proxy(
    val name: String?,
    val host: String,
    val port: Int,
    var isSelected: Boolean = false,
    val isAvailable: Boolean = true,
    val isEnabled: Boolean = false
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(host)
        dest.writeInt(port)
        // Booleans travel as ints; any non-zero int reads back as true.
        dest.writeInt(if (isSelected) 1 else 0)
        dest.writeInt(if (isAvailable) 1 else 0)
        dest.writeInt(if (isEnabled) 1 else 0)
    }

    override fun describeContents() = 0

    override fun toString() = "$name($host:$port)"

    companion object CREATOR : Parcelable.Creator<Proxy> {
        /**
         * A null host read from the parcel becomes an empty string, because host is non-null.
         */
        override fun createFromParcel(source: Parcel) = Proxy(
            source.readString(), source.readString() ?: "", source.readInt(),
            source.readInt() != 0, source.readInt() != 0, source.readInt() != 0
        )

        override fun newArray(size: Int) = arrayOfNulls<Proxy>(size)
    }
}
