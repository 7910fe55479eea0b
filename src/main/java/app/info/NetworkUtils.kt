/*
 * Formats byte counts, speeds and durations as fixed-pattern US-locale text, and looks up the
 * connectivity service.
 */
package app.info

import android.content.Context
import android.net.ConnectivityManager
import java.util.Locale

/**
 * Text for traffic, speed and time, and the connectivity service.
 */
object NetworkUtils {

    /**
     * Bytes per second as traffic per second, e.g. 1536 gives "1.5 KB/s".
     */
    fun formatSpeed(bytesPerSecond: Long): String = formatTraffic(bytesPerSecond) + "/s"

    /**
     * Milliseconds as hours, minutes and seconds, e.g. 3725000 gives "01:02:05".
     */
    fun formatDuration(millis: Long): String {
        val seconds = millis.coerceAtLeast(0) / 1000
        // Hours are not wrapped: 360,000,000 ms gives "100:00:00", and negative input gives
        // "00:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Bytes in the largest unit that keeps the value at 1 or more: "512 B", "1.5 KB", "2.0 MB".
     */
    fun formatTraffic(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        var value = bytes.toDouble()
        var unit = 0
        // Stops at TB, so 2^50 bytes give "1024.0 TB".
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        // Rounding can show 1024: 1,048,575 bytes is 1023.999 KB, printed "1024.0 KB".
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }

    /**
     * as? gives null instead of throwing when the service is missing.
     */
    fun getConnectivityManager(context: Context): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
}
