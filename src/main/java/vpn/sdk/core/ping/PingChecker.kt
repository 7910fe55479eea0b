/*
 * A process-wide singleton that controls a VPN service through start intents and one shared
 * binding, and times TCP connects to servers. init must run first; before it, application is null
 * and every send does nothing. Setting changes are stored in preferences for the next connect, and
 * are pushed to the service only when it is bound or connected. The connection callbacks reset the
 * shared binding, so a later bind starts over.
 */
package vpn.sdk.core.ping

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.install.AppPreferences
import app.vpn.VpnCallback
import app.vpn.VpnServiceStub
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import lib.data.remote.server.model.ServerInfo

/**
 * The app's side of the VPN SDK: it starts, binds and configures the VPN service given to init,
 * and measures servers.
 */
object PingChecker {
    @JvmField
    val instance = this

    /**
     * Prefixes both the intent actions and every extra key sent to the service.
     */
    private const val PREFIX = "com.miderex.core."
    /**
     * Per-attempt connect timeout in milliseconds; with retryCount 3 and intervalMillis 500, a
     * dead server costs about 3 × 3000 + 2 × 500 = 10 000 ms.
     */
    private const val CONNECT_TIMEOUT = 3000

    private var application: Application? = null
    private var serviceClass: Class<out Service>? = null
    private var config = PingConfig()
    /**
     * The pending or finished bind shared by all callers; null means the next bind must call
     * bindService again.
     */
    private var binding: CompletableDeferred<VpnServiceStub?>? = null
    /**
     * Set by onServiceConnected and cleared on disconnect; setEnabled checks it to tell whether a
     * service is running.
     */
    private var service: VpnServiceStub? = null

    fun init(application: Application, serviceClass: Class<out Service>, config: PingConfig) {
        this.application = application
        this.serviceClass = serviceClass
        this.config = config
    }

    /**
     * The notification switch: kept for the next connect and sent to a running service.
     */
    fun setEnabled(enabled: Boolean) {
        AppPreferences.INSTANCE.setNotificationEnabled(enabled)
        if (service != null) {
            send("VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS") {
                putExtra(PREFIX + "KEY_ENABLE_NOTIFICATION", enabled)
            }
        }
    }

    /**
     * The apps that bypass the VPN: kept for the next connect, and applied at once while connected.
     */
    fun saveBlockList(apps: ArrayList<String>) {
        AppPreferences.INSTANCE.setLastNotUsingProxyApps(apps)
        // Only state 2 triggers the update; in any other state the list waits in preferences for
        // the next connect.
        if (service?.getConnectionState() == 2) {
            send("VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS") {
                putStringArrayListExtra(PREFIX + "KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS", apps)
            }
        }
    }

    /**
     * TCP connect time to the server in milliseconds, or -1 when no attempt connects. A result is
     * reused while AppPreferences keeps it (10 minutes).
     */
    suspend fun ping(server: ServerInfo): Int = withContext(Dispatchers.IO) {
        val key = "ping_" + server.host + ":" + server.port
        val cached = AppPreferences.INSTANCE.getPingStatus(key)
        // -100 from getPingStatus means nothing reusable is stored for this host and port, so a
        // fresh measurement follows.
        if (cached != -100) return@withContext cached
        var result = -1
        // At least one attempt runs even when retryCount is 0 or negative; the pause comes only
        // before the second and later attempts.
        for (attempt in 0 until maxOf(1, config.retryCount)) {
            if (attempt > 0) delay(config.intervalMillis)
            val start = System.nanoTime()
            try {
                Socket().use { it.connect(InetSocketAddress(server.host, server.port), CONNECT_TIMEOUT) }
                // Nanoseconds to milliseconds, floored at 1 so that a sub-millisecond connect
                // never reports 0.
                result = maxOf(1L, (System.nanoTime() - start) / 1_000_000).toInt()
                break
            } catch (e: Exception) {
                continue
            }
        }
        // Failures are recorded too, as -1.
        AppPreferences.INSTANCE.recordPing(key, result)
        result
    }

    /**
     * Binds the service once and registers the callback with it. Returns null when the service
     * could not be bound.
     */
    suspend fun bind(context: Context, callback: VpnCallback): VpnServiceStub? {
        // A second caller finds binding already set and just awaits the same deferred instead of
        // binding twice.
        val pending = binding ?: CompletableDeferred<VpnServiceStub?>().also { deferred ->
            binding = deferred
            val intent = serviceIntent("VPN_SERVICE_ACTION_BIND")
                .putExtra(PREFIX + "KEY_ENABLE_NOTIFICATION", AppPreferences.INSTANCE.isNotificationEnabled())
                .putExtra(PREFIX + "KEY_DAEMON_NOTIFICATION", AppPreferences.INSTANCE.isDaemonNotificationEnabled())
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    service = binder as? VpnServiceStub
                    deferred.complete(service)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    service = null
                    binding = null
                }
            }
            // bindService runs on the main thread; if it returns false, the deferred is completed
            // with null so that waiters do not hang.
            withContext(Dispatchers.Main) {
                if (!context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    deferred.complete(null)
                }
            }
        }
        val bound = pending.await()
        // Clearing a failed binding lets the next call retry instead of awaiting the same null
        // again.
        if (bound == null) binding = null
        // The callback is registered on every call, including by callers that reused an earlier
        // binding.
        bound?.register(callback)
        return bound
    }

    /**
     * Starts the VPN with the selected proxy first, bypassing the saved block list.
     */
    fun connect(proxies: ArrayList<Proxy>, trafficLog: RealTimeTrafficLog) {
        // Copied into an ArrayList because putStringArrayListExtra needs one; a missing saved list
        // becomes empty.
        val notProxyApps = ArrayList(AppPreferences.INSTANCE.getLastNotUsingProxyApps() ?: emptyList())
        send("VPN_SERVICE_ACTION_CONNECT") {
            putParcelableArrayListExtra(PREFIX + "KEY_BUNDLE_VPN_PROXY_LIST", proxies)
            putStringArrayListExtra(PREFIX + "KEY_NOT_PROXY_APPS", notProxyApps)
            putExtra(PREFIX + "KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG", trafficLog)
            putExtra(PREFIX + "KEY_ENABLE_NOTIFICATION", AppPreferences.INSTANCE.isNotificationEnabled())
        }
    }

    fun disconnect(disconnectType: Int) {
        send("VPN_SERVICE_ACTION_DISCONNECT") {
            putExtra(PREFIX + "KEY_BUNDLE_VPN_DISCONNECT_TYPE", disconnectType)
        }
    }

    private fun serviceIntent(action: String): Intent =
        Intent(application, serviceClass).setAction(PREFIX + action)

    private fun send(action: String, extras: Intent.() -> Unit) {
        application?.startService(serviceIntent(action).apply(extras))
    }
}
