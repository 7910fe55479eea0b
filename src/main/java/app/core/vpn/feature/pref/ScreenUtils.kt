/*
 * Reads display size from a context's resources; only the width is exposed.
 */
package app.core.vpn.feature.pref

import android.content.Context

object ScreenUtils {
    /**
     * Width of the display in pixels.
     */
    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
