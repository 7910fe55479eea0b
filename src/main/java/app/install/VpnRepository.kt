package app.install

import android.content.Context
import app.install.listener.ServerSelectionListener
import app.install.listener.model.ServerInfo
import app.install.platform.device.telephony.DeviceInfo
import app.install.session.state.VpnSession
import app.util.DebugLog
import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicBoolean

class VpnRepository {

    companion object {
        private val TAG: String = VpnRepository::class.java.simpleName
    }

    private val connectingFlag = AtomicBoolean(false)
    private val disconnectingFlag = AtomicBoolean(false)
    private val connectionFlag = AtomicBoolean(false)

    private var connectingJob: Job? = null
    private var disconnectingJob: Job? = null

    private val serverSelectionListeners: MutableList<ServerSelectionListener> = mutableListOf()

    /**
     * All three channels have no buffer: send suspends until a receiver takes the value, and each
     * receive consumes exactly one value.
     */
    val vpnStateChannel = Channel<Any?>()
    val replaceResultChannel = Channel<Any?>()
    val startResultChannel = Channel<Any?>()

    /**
     * Steps run in a fixed order: abort any connect, wait out any disconnect, drop the live
     * connection, and only then prepare and bind. The three flags are read once each, in that
     * order.
     */
    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        if (connectingFlag.get()) {
            DebugLog.logMessage(TAG, ChangeVpsAbortPreConnectingMessage)
            // Cancel and wait for the in-flight connect to finish, so it cannot report after the
            // change is reported with code 5.
            connectingJob?.cancelAndJoin()
            changeVps(context, 5)
            // The channel has no buffer, so this suspends until some sender delivers the next
            // state.
            vpnStateChannel.receive()
        }

        if (disconnectingFlag.get()) {
            DebugLog.logMessage(TAG, ChangeVpsAbortPreDisconnectingMessage)
            // A running disconnect is awaited, not cancelled, so teardown is never interrupted
            // halfway.
            disconnectingJob?.join()
        }

        if (connectionFlag.get()) {
            DebugLog.logMessage(TAG, ChangeVpsAbortPreConnectionMessage)
            disconnect(context, 2)
            // wait until the running connection reports its new state
            vpnStateChannel.receive()
        }

        // If prepare fails, the change is reported with code 10 and no session is begun or bound.
        val bindSuc = prepareAsync().await()
        if (!bindSuc) {
            DebugLog.logMessage(TAG, ChangeVpsBindVpnServiceErrorMessage)
            changeVps(context, 10)
            return
        }

        // The session begins only after prepare succeeded, and before binding.
        VpnSession.begin()
        bindVpnService(context)
    }

    private fun changeVps(context: Context, code: Int) {}

    suspend fun disconnect(context: Context, code: Int) {}

    suspend fun prepareAsync(): Deferred<Boolean> = CompletableDeferred(true)

    suspend fun bindVpnService(context: Context) {}

    /**
     * Log messages implement () -> Any, so their text is built only when invoked.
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

    /**
     * The SIM operator and phone type are read from DeviceInfo when invoked, not when constructed.
     * Null arguments print as "null".
     */
    class NetworkInfoMessage(
        private val networkOperator: String?,
        private val countryAndLanguage: String?
    ) : () -> Any {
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

    object VpnPrepardMessage : () -> Any {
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
            return "runningState=" + runningState.toString()
        }
    }
    private suspend fun replaceResult(): Any? {
        return replaceResultChannel.receive()
    }

    private suspend fun startVpnServiceResult(): Any? {
        return startResultChannel.receive()
    }

    private fun notifyServerSelected(vo: CityWithOneServerVo) {
        // Listeners are called in registration order on the caller's thread. Only the first server
        // is used. With null or empty servers, credit is -1 and uid and token are null.
        serverSelectionListeners.forEach { listener ->
            listener.onServerSelected(ServerInfo(
                vpsId = vo.id,
                vpsCountry = vo.name,
                vpsIsoCode = vo.isoCode,
                vpsFlagUrl = vo.flagUrl,
                pingUrl = vo.isVip,
                vpsCredit = vo.servers?.firstOrNull()?.credit ?: -1,
                uid = vo.servers?.firstOrNull()?.uid,
                token = vo.servers?.firstOrNull()?.token
            ))
        }
    }

    private fun notifyProxyAndCity(pair: Pair<Proxy, CityWithOneServerVo>) {
        // The proxy is stored before the server. A reader between the two calls sees the new proxy
        // with the old server.
        AppPreferences.setUserSelectProxy(pair.first)
        AppPreferences.setUserSelectServer(pair.second)
    }
}
