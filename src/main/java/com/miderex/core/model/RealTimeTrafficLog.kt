/*
 * A Parcelable report with nullable numeric fields. They are written with writeValue, which stores
 * a type tag with each value so null survives the round trip. CREATOR reads the fields back in the
 * same order.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The connection report the client hands to the service; every field may stay unset (null).
 */
class RealTimeTrafficLog(
    var uploadBytes: Int?,
    var downloadBytes: Int?,
    var duration: Int?,
    var success: Int?,
    var host: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(uploadBytes)
        dest.writeValue(downloadBytes)
        dest.writeValue(duration)
        dest.writeValue(success)
        dest.writeString(host)
    }

    override fun describeContents() = 0

    override fun toString() =
        "RealTimeTrafficLog(up=$uploadBytes, down=$downloadBytes, duration=$duration, success=$success, host=$host)"

    companion object CREATOR : Parcelable.Creator<RealTimeTrafficLog> {
        /**
         * readValue(null) uses the default class loader, which is enough for boxed Integers; each
         * result is cast back to Int?.
         */
        override fun createFromParcel(source: Parcel) = RealTimeTrafficLog(
            source.readValue(null) as Int?, source.readValue(null) as Int?, source.readValue(null) as Int?,
            source.readValue(null) as Int?, source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<RealTimeTrafficLog>(size)
    }
}
