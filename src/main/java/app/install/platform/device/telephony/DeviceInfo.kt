/*
 * Reads SIM and phone facts from the application's TelephonyManager.
 */
package app.install.platform.device.telephony

import android.content.Context
import android.telephony.TelephonyManager
import com.free.vpn.shoora.VpnApplication

object DeviceInfo {

    /**
     * Fetched again on every read; as? gives null where the service is missing, which the
     * functions map to their fallbacks.
     */
    private val telephony: TelephonyManager?
        get() = VpnApplication.instance.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** MCC+MNC of the SIM, or null without a SIM or telephony. */
    fun simOperator(): String? = telephony?.simOperator

    /** One of TelephonyManager.PHONE_TYPE_*, 0 (none) without telephony. */
    fun phoneType(): Int = telephony?.phoneType ?: TelephonyManager.PHONE_TYPE_NONE
}
