/*
 * Callback contract a bound client implements so the service can push state, traffic and host
 * events to it.
 */
package app.vpn

import android.os.IInterface
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog

/**
 * What the service reports to a bound client. Clients run in the service's process and implement
 * asBinder() with one Binder kept in a field (RemoteCallbackList keys the registrations by it).
 */
interface VpnCallback : IInterface {

    fun onRunningStateChanged(state: Int)

    /**
     * The traffic and log arguments are nullable here and in the calls below, so implementations
     * must accept null.
     */
    fun onTrafficLogUpdated(traffic: Traffic?, log: RealTimeTrafficLog?, period: Long, connectionStatus: Int)

    fun onTrafficUpdated(traffic: Traffic?, proxy: Proxy?, period: Long)

    fun onConnectionFinished(traffic: Traffic?, proxy: Proxy?, disconnectType: Int, period: Long)

    fun onHostLogged(host: String)
}
