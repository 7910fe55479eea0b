/*
 * Reads the night bit of a context's current UI mode.
 */
package common.vpn.kit.app

import android.content.Context
import android.content.res.Configuration

/**
 * Masking with UI_MODE_NIGHT_MASK first keeps the other uiMode bits, such as the UI type, out of
 * the test.
 */
object PrefUtils {
    /**
     * True when the context's configuration is in night (dark) mode.
     */
    fun isNightMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
