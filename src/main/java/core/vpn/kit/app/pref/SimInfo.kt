/*
 * Reads SIM country values from the TelephonyManager system service. Each getter looks the service
 * up again on every call. Each returns null when the service or the value is missing, rather than
 * throwing.
 */
package core.vpn.kit.app.pref

import android.content.Context
import android.telephony.TelephonyManager

/**
 * SIM card country, from the TelephonyManager. Each value is null without a SIM.
 */
object SimInfo {
    /**
     * ISO country code of the SIM provider, e.g. "us".
     */
    fun iso(context: Context): String? = telephony(context)?.simCountryIso?.takeIf { it.isNotEmpty() }

    /**
     * Mobile country code: the first 3 digits of the SIM operator, e.g. "460" from "46001".
     */
    fun mcc(context: Context): String? =
        telephony(context)?.simOperator?.takeIf { it.length >= 3 }?.substring(0, 3)

    /**
     * as? gives null instead of throwing when the lookup returns null or an object of another
     * type.
     */
    private fun telephony(context: Context): TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
}
