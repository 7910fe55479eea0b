/*
 * Reports whether the device has a connected active network, using the ConnectivityManager from
 * NetworkUtils.
 */
package lib.vpn.core.app.network

import android.content.Context
import app.info.NetworkUtils

/**
 * The == true test turns a null manager, no active network, or a null isConnected chain into false
 * rather than an exception.
 */
object NetworkChecker {
    /**
     * True when the active network is connected; false without one or without the service.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        NetworkUtils.getConnectivityManager(context)?.activeNetworkInfo?.isConnected == true
}
