/*
 * Singleton bridge between the screens and VpnRepository. Commands run in GlobalScope coroutines.
 * The repository's status callback maps running-state codes onto the three-value ConnectState and
 * posts traffic and finish reports into LiveData. connectServer marks the state Connecting before
 * the service answers. VPN permission requests go to whatever fetchVpnPermission the home screen
 * has installed.
 */
package com.free.vpn.shoora.main.model

import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.info.ServerListResponse
import app.install.VpnRepository
import app.pref.AppPref
import app.vpn.VpnCallback
import com.free.vpn.shoora.VpnApplication
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import lib.data.remote.server.model.ServerInfo

/**
 * The connection as the screens see it. It drives VpnRepository and turns the service's callbacks
 * into LiveData; the callbacks arrive on the service's broadcast thread, so values are posted.
 */
class ConnectModel private constructor() {

    enum class ConnectState {
        Unconnected, Connecting, Connected;

        fun isConnected() = this == Connected

        fun isConnecting() = this == Connecting

        fun isUnconnected() = this == Unconnected
    }

    /** Speeds in bytes per second, connectTime in milliseconds. */
    class TrafficStats(val uploadSpeed: Long, val downloadSpeed: Long, val connectTime: Long)

    /** Bytes sent and received by the finished connection, and its duration in milliseconds. */
    class ConnectResult(val upload: Long, val download: Long, val duration: Long)

    companion object {
        private val model by lazy { ConnectModel() }

        fun getInstance(): ConnectModel = model
    }

    /** Set by the home screen: shows the VPN consent screen and answers the channel. */
    var fetchVpnPermission: ((Channel<Boolean>) -> Unit)? = null

    /** Set by the home screen: gets the code each finished connection or change ends with. */
    var onConnectionClosed: ((Int) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val repository = VpnRepository()

    val stateData = MutableLiveData(ConnectState.Unconnected)
    val connectData = MutableLiveData<TrafficStats>()
    val currentServerData = MutableLiveData<ServerInfo>()
    val serverData = MutableLiveData<List<ServerListResponse.ServerGroup>>()
    val connectResult = MutableLiveData<ConnectResult?>()

    val state: ConnectState
        get() = stateData.value ?: ConnectState.Unconnected

    val currentServer: ServerInfo?
        get() = currentServerData.value

    init {
        // With no handler installed, the request is answered false at once, so the channel always
        // gets an answer.
        repository.permissionFetcher = { channel -> fetchVpnPermission?.invoke(channel) ?: channel.trySend(false) }
        repository.statusListener = object : VpnCallback {
            override fun asBinder(): IBinder? = null

            override fun onRunningStateChanged(state: Int) {
                // Codes 0 and 4 both map to Unconnected, 1 and 2 to Connecting and Connected; any
                // other code leaves the state unchanged.
                when (state) {
                    0, 4 -> stateData.postValue(ConnectState.Unconnected)
                    1 -> stateData.postValue(ConnectState.Connecting)
                    2 -> stateData.postValue(ConnectState.Connected)
                }
            }

            override fun onTrafficLogUpdated(traffic: Traffic?, log: RealTimeTrafficLog?, period: Long, connectionStatus: Int) {
            }

            override fun onTrafficUpdated(traffic: Traffic?, proxy: Proxy?, period: Long) {
                // A missing traffic object reports zero speeds; period becomes connectTime.
                connectData.postValue(TrafficStats(traffic?.uploadSpeed ?: 0, traffic?.downloadSpeed ?: 0, period))
            }

            override fun onConnectionFinished(traffic: Traffic?, proxy: Proxy?, disconnectType: Int, period: Long) {
                // Only a connection that ran has traffic to report.
                if (traffic != null) connectResult.postValue(ConnectResult(traffic.uploadBytes, traffic.downloadBytes, period))
                stateData.postValue(ConnectState.Unconnected)
                // Posted to the main looper so the home screen's callback runs on the UI thread,
                // like the LiveData posts above.
                mainHandler.post { onConnectionClosed?.invoke(disconnectType) }
            }

            override fun onHostLogged(host: String) {
            }
        }
        // The saved server and a connection still running after a restart are shown at once.
        GlobalScope.launch(Dispatchers.Main) {
            // Fills the server only when none is set yet, so a connectServer that ran before this
            // coroutine is not overwritten.
            AppPref.getCurrentServer()?.let { if (currentServer == null) currentServerData.value = it }
            // A bind result of 2 is the code the status callback maps to Connected, so a running
            // connection shows without waiting for a callback.
            if (repository.bind(VpnApplication.instance) == 2) stateData.value = ConnectState.Connected
        }
    }

    fun connectServer(server: ServerInfo) {
        // postValue works from any thread; observers see the new server, and then Connecting, on a
        // later main-loop pass rather than at once.
        currentServerData.postValue(server)
        GlobalScope.launch { AppPref.saveCurrentServer(server) }
        stateData.postValue(ConnectState.Connecting)
        // Proxy takes the server's name, host and port; cityOf rebuilds the SDK city record the
        // repository also needs.
        repository.selectServer(Proxy(server.name, server.host, server.port, isSelected = true), cityOf(server))
        // Started after selectServer has recorded the target, on a GlobalScope coroutine that runs
        // off the main thread.
        GlobalScope.launch { repository.changePhysicsVpnServerFromAnyWhere(VpnApplication.instance) }
    }

    /**
     * Connects to the free server with the lightest load; VIP servers stay locked. The callers'
     * flag changes nothing here.
     */
    fun autoConnect(@Suppress("UNUSED_PARAMETER") force: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            // For example, free servers with loads 40, 15 and 70 pick the one at 15. With no free
            // servers nothing is connected and the state stays as it was.
            serverList().filter { !it.isVip }.minByOrNull { it.load }?.let { connectServer(it) }
        }
    }

    fun stopConnection() {
        GlobalScope.launch { repository.disconnect(VpnApplication.instance, 1) }
    }

    /** Connects again to the current server, or to the automatic choice without one. */
    fun fixConnection() {
        // connectServer returns Unit, never null, so autoConnect runs only when currentServer is
        // null.
        currentServer?.let { connectServer(it) } ?: autoConnect(false)
    }

    fun loadServers() {
        // A failed fetch arrives as an empty list, so the groups are built from nothing rather
        // than left unset.
        GlobalScope.launch(Dispatchers.Main) { serverData.value = ServerListResponse.groupsOf(serverList()) }
    }

    private suspend fun serverList(): List<ServerInfo> {
        val all = repository.fetchServers(VpnApplication.instance) ?: return emptyList()
        // Free servers come first, then VIP ones; a missing list counts as empty.
        return all.servers.orEmpty().map(::serverOf) + all.vipServers.orEmpty().map(::serverOf)
    }

    private fun serverOf(city: CityWithOneServerVo): ServerInfo {
        // Each city is represented by its first server; a city with no servers yields load 0, an
        // empty host and port 0.
        val server = city.servers?.firstOrNull()
        return ServerInfo(
            city.id, "${city.countryName} ${city.cityName}", city.countryName, city.cityName, server?.load ?: 0,
            server?.host ?: "", server?.port ?: 0, city.isVip, city.countryCode
        )
    }

    /**
     * The reverse of serverOf, with a single server entry; the remaining fields are fixed to 0 or
     * null.
     */
    private fun cityOf(server: ServerInfo) = CityWithOneServerVo(
        server.city, listOf(ServersList.Server(server.id, server.host, server.port, server.load, 0, null, null)),
        server.isoCode, server.country, server.isVip, 0, 0
    )
}
