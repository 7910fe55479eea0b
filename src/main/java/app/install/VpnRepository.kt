/*
 * Switches the VPN to the selected server through a service reached via PingChecker.
 * changePhysicsVpnServerFromAnyWhere drives the switch: it cancels a connect in progress, waits
 * out a disconnect, stops a live connection, asks for consent through permissionFetcher and then
 * starts the new server with bindVpnService. The steps share three AtomicBooleans and two jobs.
 * The connect and disconnect paths set them, and serviceCallback's running-state reports clear
 * them. The callback also feeds rendezvous channels that the suspend methods wait on. selectServer
 * must run before a switch, because bindVpnService does nothing without a selection.
 */
package app.install

import android.content.Context
import android.os.Binder
import app.install.listener.ServerSelectionListener
import app.install.listener.model.ServerInfo
import app.install.platform.device.telephony.DeviceInfo
import app.network.log.SessionManager
import app.network.log.TrafficLogBuilder
import app.util.DebugLog
import app.vpn.VpnCallback
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import vpn.sdk.core.ping.PingChecker
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext

class VpnRepository {

    companion object {
        private val TAG: String = VpnRepository::class.java.simpleName
    }

    /**
     * True only while bindVpnService runs: it is set there and cleared in its finally block.
     */
    private val connectingFlag = AtomicBoolean(false)
    /**
     * Set by disconnect and cleared only when the callback reports state 0.
     */
    private val disconnectingFlag = AtomicBoolean(false)
    /**
     * Mirrors whether the last state reported by the callback or by bind was 2.
     */
    private val connectionFlag = AtomicBoolean(false)

    /**
     * The Job of the coroutine running bindVpnService, so that a later switch can cancel it.
     */
    private var connectingJob: Job? = null
    /**
     * Created by disconnect and completed by the callback on state 0, which wakes the join in the
     * switch.
     */
    private var disconnectingJob: Job? = null

    private val serverSelectionListeners: MutableList<ServerSelectionListener> = mutableListOf()

    /**
     * All three are rendezvous channels, so the callback's trySend delivers only to a receiver
     * that is already suspended; a state sent with nobody waiting is dropped. This one gets every
     * state, the start channel only 2 or 4, and the replace channel only 5 or 6.
     */
    val vpnStateChannel = Channel<Any?>()
    val replaceResultChannel = Channel<Any?>()
    val startResultChannel = Channel<Any?>()

    /**
     * Asks the user for VPN consent; the answer is given to the channel. Set by ConnectModel.
     */
    var permissionFetcher: ((Channel<Boolean>) -> Unit)? = null

    /**
     * Receives the service's callbacks once bound. Set by ConnectModel.
     */
    var statusListener: VpnCallback? = null

    /**
     * Null until selectServer runs. changeVps reports its proxy, which may still be null.
     */
    private var selected: Pair<Proxy, CityWithOneServerVo>? = null
    /**
     * Set only by a successful bind; it decides whether changeVps stops through the service or
     * reports straight to statusListener.
     */
    private var bound = false

    /**
     * Registered with the service: it feeds the three channels and the flags, then hands every
     * callback on to statusListener.
     */
    private val serviceCallback = object : VpnCallback {
        // asBinder returns this same instance on every call.
        private val binder = Binder()

        override fun asBinder() = binder

        // Flags are updated before anything is sent, so a coroutine woken by a channel already
        // sees the new flags. For example, state 0 clears disconnectingFlag and completes the job
        // before vpnStateChannel is fed.
        override fun onRunningStateChanged(state: Int) {
            DebugLog.logMessage(TAG, RunningStateMessage(state))
            // Any state other than 2 clears the flag; for example, state 4 sets it to false.
            connectionFlag.set(state == 2)
            if (state == 0) {
                disconnectingFlag.set(false)
                (disconnectingJob as? CompletableJob)?.complete()
            }
            when (state) {
                // A 4 here wakes bindVpnService's wait, which then logs a failed start.
                2, 4 -> startResultChannel.trySend(state)
                5, 6 -> replaceResultChannel.trySend(state)
            }
            // This is received only while the switch is waiting after an abort or a disconnect.
            vpnStateChannel.trySend(state)
            statusListener?.onRunningStateChanged(state)
        }

        override fun onTrafficLogUpdated(traffic: Traffic?, log: RealTimeTrafficLog?, period: Long, connectionStatus: Int) {
            statusListener?.onTrafficLogUpdated(traffic, log, period, connectionStatus)
        }

        override fun onTrafficUpdated(traffic: Traffic?, proxy: Proxy?, period: Long) {
            statusListener?.onTrafficUpdated(traffic, proxy, period)
        }

        override fun onConnectionFinished(traffic: Traffic?, proxy: Proxy?, disconnectType: Int, period: Long) {
            statusListener?.onConnectionFinished(traffic, proxy, disconnectType, period)
        }

        override fun onHostLogged(host: String) {
            statusListener?.onHostLogged(host)
        }
    }

    /**
     * The order matters. A pending connect is cancelled first, then a pending disconnect is
     * awaited, then a live connection is stopped, so the new start never overlaps an older one.
     */
    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        if (connectingFlag.get()) {
            DebugLog.logMessage(TAG, ChangeVpsAbortPreConnectingMessage)
            // bindVpnService's finally block clears connectingFlag and connectingJob before this
            // join returns.
            connectingJob?.cancelAndJoin()
            changeVps(context, 5)
            // Suspends until the next running state arrives after the connect is ended with code
            // 5.
            vpnStateChannel.receive()
        }

        if (disconnectingFlag.get()) {
            DebugLog.logMessage(TAG, ChangeVpsAbortPreDisconnectingMessage)
            // Suspends until the callback completes the job on state 0; a null job skips the wait.
            disconnectingJob?.join()
        }

        if (connectionFlag.get()) {
            DebugLog.logMessage(TAG, ChangeVpsAbortPreConnectionMessage)
            // disconnectingFlag stays true until state 0 is reported.
            disconnect(context, 2)
            // wait until the running connection reports its new state
            vpnStateChannel.receive()
        }

        // The result is false when no permissionFetcher is set or when the consent answer is
        // false.
        val prepared = prepareAsync().await()
        if (!prepared) {
            DebugLog.logMessage(TAG, ChangeVpsBindVpnServiceErrorMessage)
            // Code 10 is also used when binding fails inside bindVpnService.
            changeVps(context, 10)
            return
        }

        SessionManager.INSTANCE.startSession()
        bindVpnService(context)
    }

    /**
     * Ends the change with this code: a bound service stops with it and reports it back through
     * onConnectionFinished; without one the code goes straight to statusListener.
     */
    private fun changeVps(context: Context, code: Int) {
        if (bound) {
            PingChecker.disconnect(code)
        } else {
            // No connection ran, so traffic is null and the period is 0.
            statusListener?.onConnectionFinished(null, selected?.first, code, 0L)
        }
    }

    /**
     * Asks the service to stop. The flag and disconnectingJob stay set until it reports state 0.
     */
    suspend fun disconnect(context: Context, code: Int) {
        // The flag and job are set before the stop request. A state 0 that arrives quickly then
        // finds a job to complete, instead of missing it.
        disconnectingFlag.set(true)
        // Job() returns a CompletableJob, which the callback's cast depends on.
        disconnectingJob = Job()
        PingChecker.disconnect(code)
    }

    /**
     * Calls the fetcher on the main thread, then returns a Deferred that waits for its answer. The
     * channel has capacity 1, so the fetcher can send before anyone receives. GlobalScope ties the
     * wait to no caller, so cancelling the caller leaves it running.
     */
    suspend fun prepareAsync(): Deferred<Boolean> {
        val channel = Channel<Boolean>(1)
        val fetcher = permissionFetcher
        if (fetcher == null) {
            DebugLog.logMessage(TAG, VpnServicePrepareErrorMessage)
            // An already completed false result is returned; the fetcher is never called.
            return CompletableDeferred(false)
        }
        withContext(Dispatchers.Main) { fetcher(channel) }
        DebugLog.logMessage(TAG, VpnPrepareReceivingMessage)
        return GlobalScope.async {
            channel.receive().also {
                DebugLog.logMessage(TAG, VpnPrepareResultMessage(it))
                if (it) DebugLog.logMessage(TAG, VpnPreparedMessage)
            }
        }
    }

    /**
     * Binds the service (once) and registers this repository's callback with it. Returns the
     * service's connection state, or null when it could not be bound.
     */
    suspend fun bind(context: Context): Int? {
        // Returns null right away when the service cannot be bound, leaving bound unchanged.
        val service = PingChecker.bind(context, serviceCallback) ?: return null
        bound = true
        DebugLog.logMessage(TAG, VpnStatusListenerRegisteredMessage)
        // Syncs connectionFlag with the service's current state; for example, 2 sets it to true.
        return service.getConnectionState().also { connectionFlag.set(it == 2) }
    }

    /**
     * Binds, then starts the VPN with the selected server and waits for the result: state 2, or 4
     * when the service got no interface.
     */
    suspend fun bindVpnService(context: Context) {
        // Without a selection it returns before any flag is set or anything is logged.
        val pair = selected ?: return
        DebugLog.logMessage(TAG, StartVpnFromAnywhereStartMessage)
        connectingFlag.set(true)
        // This is the caller's Job, so cancelling it from the switch cancels the whole calling
        // coroutine, not only this method.
        connectingJob = coroutineContext[Job]
        try {
            // A failed bind ends the switch with code 10. The finally block still clears the
            // flags.
            if (bind(context) == null) {
                DebugLog.logMessage(TAG, StartVpnServiceFailMessage)
                changeVps(context, 10)
                return
            }
            DebugLog.logMessage(TAG, ServerProxyMessage(pair))
            val trafficLog = TrafficLogBuilder { }.apply { attachSession() }.build()
            PingChecker.connect(arrayListOf(pair.first), trafficLog)
            // A result of 4 reaches statusListener as that running state.
            if (startVpnServiceResult() == 2) {
                DebugLog.logMessage(TAG, StartVpnResultSuccessMessage)
                DebugLog.logMessage(TAG, StartVpnServiceSuccessMessage)
            } else {
                DebugLog.logMessage(TAG, StartVpnServiceFailMessage)
            }
        } finally {
            connectingFlag.set(false)
            connectingJob = null
        }
    }

    /**
     * The server the next change connects to; stored as the user's choice.
     */
    fun selectServer(proxy: Proxy, vo: CityWithOneServerVo) {
        selected = proxy to vo
        // The choice is saved to preferences before the listeners hear about it.
        notifyProxyAndCity(proxy to vo)
        notifyServerSelected(vo)
    }

    /**
     * The server list: the cached copy while it is fresh, else the list shipped in the app's
     * assets, which is then cached. Null when neither can be read.
     */
    suspend fun fetchServers(context: Context): AllServers2? = withContext(Dispatchers.IO) {
        val preferences = AppPreferences.INSTANCE
        // The cache is used only when it has not expired and holds a list; otherwise the assets
        // are read.
        if (!preferences.isServersCacheExpired()) {
            preferences.getAllServers()?.let { return@withContext it }
        }
        try {
            val json = context.assets.open("servers.json").bufferedReader().use { it.readText() }
            GsonProvider.companion.getGson().fromJson(json, AllServers2::class.java).also {
                // Parsing the shipped list overwrites the cache, which refreshes it.
                preferences.setAllServers(it)
                DebugLog.logMessage(TAG, FetchServersSuccessMessage)
            }
        } catch (e: Exception) {
            DebugLog.logMessage(TAG, FetchServersFailMessage)
            preferences.getAllServers()
        }
    }

    /**
     * Each message holds its text behind invoke, so the string is built when DebugLog calls it
     * rather than at the call site.
     */
    object ChangeVpsAbortPreConnectingMessage : () -> Any {
        override fun invoke(): Any {
            return "change vps abort pre connecting"
        }
    }

    object ChangeVpsAbortPreDisconnectingMessage : () -> Any {
        override fun invoke(): Any {
            return "change vps abort pre disconnecting"
        }
    }

    object ChangeVpsAbortPreConnectionMessage : () -> Any {
        override fun invoke(): Any {
            return "change vps abort pre connection"
        }
    }

    object ChangeVpsBindVpnServiceErrorMessage : () -> Any {
        override fun invoke(): Any {
            return "change vps bind vpn service error"
        }
    }

    class NetworkInfoMessage(
        private val networkOperator: String?,
        private val countryAndLanguage: String?
    ) : () -> Any {
        /**
         * Reads the operator and phone type from DeviceInfo when invoked, not when the message is
         * constructed.
         */
        override fun invoke(): Any {
            return "networkOperator is=" + networkOperator +
                    " simOperator is=" + DeviceInfo.simOperator() +
                    " phoneType=" + DeviceInfo.phoneType() +
                    " countryAndLanguage is=" + countryAndLanguage + " "
        }
    }

    class VpnPrepareResultMessage(private val prepared: Boolean) : () -> Any {
        override fun invoke(): Any {
            return "VpnService.prepare(context) result=" + prepared
        }
    }

    object VpnPrepareReceivingMessage : () -> Any {
        override fun invoke(): Any {
            return "VpnService.prepare(context) start receiving result"
        }
    }

    object VpnPreparedMessage : () -> Any {
        override fun invoke(): Any {
            return "VpnService has prepared"
        }
    }

    object VpnServicePrepareErrorMessage : () -> Any {
        override fun invoke(): Any {
            return "error preparing vpn service!"
        }
    }

    object FetchServersFailMessage : () -> Any {
        override fun invoke(): Any {
            return "fetch vpn servers fail"
        }
    }

    object FetchServersSuccessMessage : () -> Any {
        override fun invoke(): Any {
            return "fetch vpn servers success"
        }
    }

    class ServerProxyMessage(private val pair: kotlin.Pair<Proxy, CityWithOneServerVo>) : () -> Any {
        override fun invoke(): Any {
            // Combines the city name with the proxy's string form.
            return pair.second.name + "'s proxy server is=" + pair.first
        }

    }

    object ReplaceOtherVpnFailMessage : () -> Any {
        override fun invoke(): Any {
            return "replace other vpn fail"
        }
    }

    object ReplaceOtherVpnSuccessMessage : () -> Any {
        override fun invoke(): Any {
            return "replace other vpn success"
        }
    }

    object StartVpnFromAnywhereStartMessage : () -> Any {
        override fun invoke(): Any {
            return "startVpnServiceFromAnyWhere start"
        }
    }

    object VpnStatusListenerRegisteredMessage : () -> Any {
        override fun invoke(): Any {
            return "startVpnServiceFromAnyWhere vpn status listener registered"
        }
    }

    object StartVpnResultSuccessMessage : () -> Any {
        override fun invoke(): Any {
            return "start vpn result is success"
        }
    }

    object StartVpnServiceSuccessMessage : () -> Any {
        override fun invoke(): Any {
            return "start vpn service success"
        }
    }

    object StartVpnServiceFailMessage : () -> Any {
        override fun invoke(): Any {
            return "start vpn service fail"
        }
    }

    object ReplaceOtherVpnSuccess2Message : () -> Any {
        override fun invoke(): Any {
            return "replace other vpn success2"
        }
    }

    class RunningStateMessage(private val runningState: Int?) : () -> Any {
        override fun invoke(): Any {
            // A null state prints as "runningState=null".
            return "runningState=" + runningState.toString()
        }
    }
    /**
     * Suspends until the callback sends 5 or 6.
     */
    private suspend fun replaceResult(): Any? {
        return replaceResultChannel.receive()
    }

    /**
     * Suspends until the callback sends 2 or 4. There is no timeout, so the wait lasts until one
     * arrives or the caller is cancelled.
     */
    private suspend fun startVpnServiceResult(): Any? {
        return startResultChannel.receive()
    }

    /**
     * Builds a ServerInfo for each listener from the city. The credit, uid and token come from the
     * city's first server; credit is -1 and uid and token are null when that list is null or
     * empty.
     */
    private fun notifyServerSelected(vo: CityWithOneServerVo) {
        serverSelectionListeners.forEach { listener ->
            listener.onServerSelected(ServerInfo(
                vpsId = vo.id,
                vpsCountry = vo.name,
                vpsIsoCode = vo.isoCode,
                vpsFlagUrl = vo.flagUrl,
                isVip = vo.isVip,
                vpsCredit = vo.servers?.firstOrNull()?.credit ?: -1,
                uid = vo.servers?.firstOrNull()?.uid,
                token = vo.servers?.firstOrNull()?.token
            ))
        }
    }

    /**
     * Saves the proxy and the city separately in AppPreferences as the user's selection.
     */
    private fun notifyProxyAndCity(pair: Pair<Proxy, CityWithOneServerVo>) {
        AppPreferences.INSTANCE.setUserSelectProxy(pair.first)
        AppPreferences.INSTANCE.setUserSelectServer(pair.second)
    }
}
