/*
 * Runs a VPN whose connect, stop and settings requests arrive as intents or binds and end as
 * Android VPN interfaces plus a set of local servers and monitors. onStartCommand turns each
 * intent action into a Message for a private HandlerThread. The handler checks connectionState
 * again and passes the work to atomicActionThreadAction, so a connect, a stop, an app-list change
 * and a watcher event never run at once. handleConnection builds the interface through
 * establishVpn, kills leftover processes and starts the components, while stopComponents and the
 * stop actions tear them down. Each state change and traffic report is sent to registered
 * RemoteCallbackList clients on one broadcast thread, and a client found dead is unregistered
 * after that broadcast.
 */
package com.miderex.core

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import app.vpn.VpnCallback
import app.vpn.VpnServiceStub
import app.vpn.common.defaultOldProcessSet
import app.vpn.config.DnsFlags
import app.vpn.dispatch.ConnectionChecker
import app.vpn.dispatch.DnsGuard
import app.vpn.dispatch.FdMonitor
import app.vpn.dispatch.HostServer
import app.vpn.dispatch.PacketDispatcher
import app.vpn.dispatch.PingChecker
import app.vpn.dispatch.ServerMonitor
import app.vpn.dispatch.TrafficMonitor
import app.vpn.process.LibraryLoader
import app.util.DebugLog.logError
import app.util.DebugLog.logException
import app.util.DebugLog.logMessageWithError as logFailure
import app.util.DebugLog.logMessage
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import java.io.File
import java.io.IOException
import java.util.Random
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Subclasses supply the notifications, the host store used by HostServer, the bypass app lists,
 * the session name and the configure intent; this class owns the threads, the state and the
 * component lifecycle.
 */
abstract class BaseVpnService : VpnService() {

    /**
     * Clients come in through ServiceStub.register and are reached only by the broadcast methods
     * below; onDestroy swaps in an empty list.
     */
    private var callbacks = RemoteCallbackList<VpnCallback>()
    /**
     * Packages kept out of the tunnel, read by establishVpn each time it builds an interface; the
     * skip-list set drops duplicates and can be read from other threads while a CONNECT intent
     * refills it.
     */
    internal var notProxyApps = ConcurrentSkipListSet<String>()

    /**
     * A read-once flag: ServiceStub.isNotificationEnabled returns it and clears it, so only the
     * first call after creation can see true.
     */
    private var proxyEnabled = true
    /**
     * Cleared by ServiceStub.consumeRestart, which returns the value it held.
     */
    private var restartPending = false

    fun isRestartPending(): Boolean = restartPending

    fun setRestartPending(pending: Boolean) {
        restartPending = pending
    }

    /**
     * Holds callbacks that threw DeadObjectException during a broadcast until unregisterCallbacks
     * removes them; it is touched only from coroutines on broadcastScope.
     */
    private var pendingCallbacks = ArrayList<VpnCallback>()
    /**
     * One thread, so broadcasts run one at a time in launch order and a
     * beginBroadcast/finishBroadcast pair never overlaps another, which RemoteCallbackList does
     * not allow.
     */
    private val broadcastScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    internal val replaceScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The only thread on which atomicActionThreadAction runs actions.
     */
    private val threadScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Every notification call is launched here, so show, update and hide reach the subclass in the
     * order they were asked for.
     */
    internal val connectScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Comes from the start message bundle and is passed to each onTrafficLogUpdated call.
     */
    private var trafficLog: RealTimeTrafficLog? = null

    internal var currentProxy: Proxy? = null
    /**
     * Set by handleConnection only while localServersEnabled is on, and required by the
     * PingChecker that startLocalServersIfPossible builds.
     */
    private var pendingProxy: Proxy? = null
    /**
     * Written on broadcastScope through onRunningStateUpdate and read on the main thread and the
     * handler thread. Because the write is launched, a read just after onRunningStateUpdate may
     * still see the old value.
     */
    @Volatile
    internal var connectionState = 0
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Created at most once and reused across connects; if the engine exits, its callback stops the
     * VPN with type 32.
     */
    internal var localServer: LibraryLoader? = null
    private var serverMonitor: ServerMonitor? = null
    internal var trafficMonitor: TrafficMonitor? = null
    internal var packetDispatcher: PacketDispatcher? = null
    internal var connectionChecker: ConnectionChecker? = null
    private var pingChecker: PingChecker? = null
    internal var hostServer: HostServer? = null
    private var fdMonitor: FdMonitor? = null
    internal var dnsGuard: DnsGuard? = null
    /**
     * Holds the result of the last establish. establishVpn writes it, and stopComponents and
     * onDestroy close it.
     */
    internal var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Made in onCreate; establishVpn dereferences it with !!, so a null here makes every establish
     * fail its configuration step.
     */
    private var configIntent: PendingIntent? = null

    /**
     * Reset when a connect succeeds; until then getElapsedTime counts from service creation.
     */
    private var connectStartTime = AtomicLong(System.currentTimeMillis())

    private var enableNotification = true
    private var daemonNotification = true

    // Serialises the actions run through atomicActionThreadAction
    private val actionSemaphore = Semaphore(1)

    private var binder: Binder = ServiceStub()

    fun isEnableNotification() = enableNotification

    fun isDaemonNotification() = daemonNotification

    fun getConnectionState() = connectionState

    fun hasCurrentProxy() = currentProxy?.isAvailable ?: false

    /**
     * Builds and at once closes a throwaway interface. Establishing any interface makes the system
     * revoke whichever VPN was active, so none is left running. It reports 5 on success or 6 on
     * failure, then 0, and hides the notification.
     */
    private fun replaceOtherVpn() {
        GlobalScope.launch(replaceScope) {
            val builder = Builder()
            try {
                // A configuration error is only logged; establish is still tried with whatever the
                // builder holds.
                builder.setSession("replace").allowBypass().addAddress("172.19.0.1", 30)
            } catch (e: Exception) {
                logException(TAG, e)
            }
            try {
                val sTime = System.currentTimeMillis()
                logMessage(TAG) { "replaceOtherVpn start" }
                // establish returns null when this app has no VPN consent; closing null is skipped
                // by the safe call.
                val tmpFD = builder.establish()
                withContext(Dispatchers.IO) {
                    tmpFD?.close()
                }
                logMessage(TAG) { "replaceOtherVpn end $tmpFD use ${System.currentTimeMillis() - sTime} ms" }
                // Both updates are launched on broadcastScope in order, so clients see 5 or 6 and
                // then 0.
                onRunningStateUpdate(5)
            } catch (e: Exception) {
                logError(TAG, e)
                onRunningStateUpdate(6)
            }
            onRunningStateUpdate(0)
            GlobalScope.launch(connectScope) {
                hideNotification(configIntent)
            }
        }
    }

    /**
     * Establishes a new interface for the actions, with the current no-proxy apps disallowed. The
     * old interface's monitor is stopped and the old descriptor closed once replaced, so neither
     * reports a loss. Returns the new descriptor, or null.
     */
    internal suspend fun replaceVpnInterface(): ParcelFileDescriptor? {
        val old = vpnInterface
        fdMonitor?.stop()
        fdMonitor = null
        (old as? FdMonitor)?.stop()
        // establishVpn also writes vpnInterface. When it cannot build a new descriptor, it returns
        // the current one.
        val fd = establishVpn().await()
        // The identity check keeps the live descriptor open when establishVpn handed back the same
        // object.
        if (fd !== old) {
            try {
                old?.close()
            } catch (e: IOException) {
                logError(TAG, e)
            }
        }
        return fd
    }

    fun getProxyName() = currentProxy?.name ?: "?"

    fun getElapsedTime() = System.currentTimeMillis() - connectStartTime.get()

    fun getTrafficMonitorData() = trafficMonitor?.currentTraffic()

    /**
     * Runs on the IO dispatcher. prepare returns null once consent is granted. Any exception while
     * configuring the builder is treated like missing consent: nothing is established, and the
     * current vpnInterface, which may be null, is returned.
     */
    private fun establishVpn(): Deferred<ParcelFileDescriptor?> = GlobalScope.async(Dispatchers.IO) {
        val prepareIntent = VpnService.prepare(this@BaseVpnService)
        var hasPermission = prepareIntent == null
        val builder = Builder()
        try {
            var bypassApps: MutableList<String> = ArrayList()
            // Up to four attempts, one second apart
            var retry = 0
            // retry runs 0 through 3 before the check fails, so there are at most four reads, with
            // a one-second wait after each failed one.
            while (retry++ <= 3) {
                try {
                    // A null from getBypassApps counts as empty. notProxyApps is appended, and
                    // duplicates are removed when the list is applied.
                    bypassApps = getBypassApps()?.toMutableList() ?: ArrayList()
                    bypassApps.addAll(notProxyApps)
                } catch (e: Exception) {
                    logError(TAG, e)
                    delay(1000L)
                    continue
                }
                break
            }
            val extraBypassApps = getExtraBypassApps()
            logMessage(TAG) { "establishVpn bypassApps $bypassApps" }
            logMessage(TAG) { "establishVpn extraBypassApps $extraBypassApps" }
            val vpnBuilder = builder.setSession(getSessionName()).setMtu(1500)
                .addDnsServer(DnsFlags.dnsServer())
            vpnBuilder.setConfigureIntent(configIntent!!).addAddress(DnsFlags.localAddress(), 30)
                .addRoute("0.0.0.0", 0)
            // addDisallowedApplication exists from API 21. It throws for a package that is not
            // installed, so each name is tried on its own and a bad one is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                logMessage(TAG) { "establishVpn disallowed $bypassApps" }
                for (app in bypassApps.distinct().filterNotNull()) {
                    try {
                        builder.addDisallowedApplication(app)
                    } catch (e: Exception) {
                        logMessage(TAG) { "establishVpn addDisallowedApplication error" }
                    }
                }
                extraBypassApps?.distinct()?.forEach { app ->
                    try {
                        builder.addDisallowedApplication(app)
                    } catch (e: Exception) {
                        logMessage(TAG) { "establishVpn addDisallowedApplication error $app" }
                    }
                }
                // A random name under packageName with a suffix from 0 to 299 is also excluded; if
                // no such package is installed, the call throws and only a log line results.
                val testApp = "test.android." + packageName + ".com" + kotlin.random.Random.nextInt(300)
                try {
                    builder.addDisallowedApplication(testApp)
                } catch (e: Exception) {
                    logMessage(TAG) { "establishVpn addDisallowedApplication error $testApp" }
                }
            }
        } catch (e: Exception) {
            logError(TAG, e)
            hasPermission = false
        }
        logMessage(TAG) { "establishVpn prepare $prepareIntent" }
        // Skips establish entirely and hands back the existing descriptor.
        if (!hasPermission) {
            return@async vpnInterface
        }
        var attempt = 0
        // Up to four establish attempts, one second apart. A null result (no consent) is stored
        // and ends the loop. If all four throw, the previous descriptor stays in vpnInterface and
        // is returned.
        while (attempt++ <= 3) {
            try {
                vpnInterface = builder.establish()
                break
            } catch (e: Exception) {
                logError(TAG, e)
                delay(1000L)
            }
        }
        vpnInterface
    }

    abstract suspend fun prepareService()

    abstract fun showNotification(configIntent: PendingIntent?)

    abstract fun updateNotification(configIntent: PendingIntent?, status: String, showSpeed: Boolean)

    abstract fun hideNotification(configIntent: PendingIntent?)

    abstract fun startForegroundNotification(configIntent: PendingIntent?)

    abstract fun cancelNotification(configIntent: PendingIntent?)

    /**
     * getHost and insertHost are handed to HostServer as its lookup and store, keyed by host and
     * proxy name.
     */
    abstract fun getHost(host: String, proxyName: String): List<String>

    abstract fun insertHost(host: String, proxyName: String, addresses: List<String>)

    /**
     * Called on every establish, so a change to the list applies the next time an interface is
     * built.
     */
    abstract fun getBypassApps(): List<String>?

    abstract fun getExtraBypassApps(): List<String>?

    abstract fun getSessionName(): String

    /**
     * Called once in onCreate; the result is the interface's configure intent and is passed to
     * every notification call.
     */
    abstract fun createConfigIntent(): PendingIntent?

    inner class ServiceStub : VpnServiceStub() {

        // First call after creation returns true and every later call false.
        override fun isNotificationEnabled(): Boolean {
            val enable = proxyEnabled
            proxyEnabled = false
            return enable
        }

        override fun getConnectionState(): Int = connectionState

        override fun getProxyLabel(): String = DnsFlags.proxyLabel()

        override fun getBuildFlag(): Int = DnsFlags.buildFlag()

        override fun getVersionName(): String = DnsFlags.versionName()

        // RemoteCallbackList tracks clients by binder and drops one whose process dies.
        override fun register(callback: VpnCallback) {
            callbacks.register(callback)
        }

        override fun unregister(callback: VpnCallback) {
            callbacks.unregister(callback)
        }

        override fun getDaemonFlag(): Int = DnsFlags.daemonFlag()

        // Read then clear, so a pending restart is reported to only one caller.
        override fun consumeRestart(): Boolean {
            val pending = isRestartPending()
            setRestartPending(false)
            return pending
        }
    }

    /**
     * The system's VPN bind goes to VpnService. The custom bind action stores both notification
     * flags, shows the notification and returns ServiceStub. Any other action gets null.
     */
    override fun onBind(intent: Intent): IBinder? {
        val action = intent.action
        logMessage(TAG) { "onBind $action" }
        if (VpnService.SERVICE_INTERFACE == action) {
            return super.onBind(intent)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_BIND" == action) {
            enableNotification = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
            daemonNotification = intent.getBooleanExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", true)
            GlobalScope.launch(connectScope) {
                showNotification(configIntent)
            }
            return binder
        }
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before any connect, as establishVpn and the notifications use configIntent.
        configIntent = createConfigIntent()
        handlerThread = HandlerThread("com.miderex.core.vpn.service.thread").also { ht ->
            ht.start()
        }
        // The handler runs on its own looper, so messages are handled one at a time in arrival
        // order, off the main thread.
        handler = object : Handler(handlerThread!!.looper) {
            override fun handleMessage(msg: Message) {
                // State is checked again here because it may have changed between onStartCommand
                // and this message. A start is taken only from state 0.
                if (msg.what == 1 && getConnectionState() == 0) {
                    logMessage(TAG) { "handleMessage MSG_START" }
                    val bundle = msg.data
                    val proxyList = bundle.getParcelableArrayList<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
                    trafficLog = bundle.getParcelable("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG")
                    // A start bundle without the flag keeps the current setting.
                    setEnableNotification(bundle.getBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION", isEnableNotification()))
                    try {
                        // Blocks this handler thread until the whole connect has finished, so
                        // messages sent meanwhile wait behind it.
                        handleConnection(proxyList)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A start that fails before it is under way (no proxy list) still ends, so the
                        // state leaves 1 and the next connect is taken.
                        stopVpnAction(3)
                    }
                } else if (msg.what == 2 && (getConnectionState() == 2 || getConnectionState() == 0)) {
                    // A stop without a type uses 1.
                    val disconnectType = msg.data.getInt("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", 1)
                    logMessage(TAG) { "handleMessage MSG_STOP $disconnectType" }
                    stopVpnAction(disconnectType)
                } else if (msg.what == 3 && getConnectionState() == 2) {
                    logMessage(TAG) { "handleMessage MSG_CHANGE_PROXY" }
                    msg.data.getParcelableArrayList<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
                } else if (msg.what == 4 && getConnectionState() == 2) {
                    logMessage(TAG) { "handleMessage MSG_CHANGE_VPN_SETTINGS" }
                    val apps = msg.data.getStringArrayList("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS")
                    // Applies the new no-proxy list under the action lock; accepted only while
                    // connected.
                    applyNotProxyApps(apps)
                } else if (msg.what == 5 && getConnectionState() == 0) {
                    logMessage(TAG) { "handleMessage MSG_REPLACE_OTHER_VPN" }
                    replaceOtherVpn()
                } else if (msg.what == 6) {
                    // Accepted in any state, and it shows the notification again with the new
                    // flag.
                    logMessage(TAG) { "handleMessage MSG_CHANGE_VPN_NOTIFICATION_SETTINGS" }
                    val bundle = msg.data
                    setEnableNotification(bundle.getBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION", isEnableNotification()))
                    GlobalScope.launch(connectScope) {
                        showNotification(configIntent)
                    }
                }
            }
        }
    }

    /**
     * Runs the whole connect as one atomic action. It reports 1, logs the list, picks the proxies,
     * establishes the interface, clears leftover processes, starts the components and then reports
     * 2.
     */
    private fun handleConnection(proxies: List<Proxy>?) {
        atomicActionThreadAction {
            onRunningStateUpdate(1)
            // A null list throws here, before any interface is built.
            var proxyInfo = "" + proxies!!.size
            val countLength = proxyInfo.length
            logMessage(TAG) { "handleConnection $proxyInfo" }
            // If several entries are selected, the last one wins. The index is used only in the
            // log line. Example: three proxies a, b, c with c selected give "3,a,b,c", countLength
            // 1, then "3,2,a,b,c".
            var selectedIndex = 0
            for (i in 0 until proxies.size) {
                if (proxies[i].isSelected) {
                    selectedIndex = i
                }
                proxyInfo += ","
                proxyInfo += proxies[i].toString()
            }
            // Inserts the selected index right after the proxy count
            proxyInfo = proxyInfo.substring(0, countLength) + "," + selectedIndex + proxyInfo.substring(countLength)
            logMessage(TAG) { "handleConnection $proxyInfo" }
            // The first entry is used whichever one is selected.
            currentProxy = proxies[0]
            // With local servers on, pendingProxy is the second entry, or the first when the list
            // has one; otherwise it is null.
            pendingProxy = if (localServersEnabled) proxies.getOrNull(1) ?: currentProxy else null
            // Blocks the threadScope thread until the IO-side establish returns.
            val fd = runBlocking { establishVpn().await() }
            logMessage(TAG) { "handleConnection fd $fd" }
            // A null descriptor reports state 4 and stops with type 4, as a revoked consent does,
            // so the service can connect again. No local servers are started.
            if (fd == null) {
                onRunningStateUpdate(4)
                // stopVpn, not stopVpnAction, because this already runs inside
                // atomicActionThreadAction; a nested call would wait on itself.
                stopVpn(4)
                return@atomicActionThreadAction
            }
            try {
                // Leftover processes are killed before new servers start; a failed kill is only
                // logged.
                runBlocking(Dispatchers.IO) {
                    if (!killAllOldProcess()) {
                        logMessage(TAG) { "handleConnection clear old process error" }
                    }
                }
                // Throws NullPointerException if a needed component input is missing, which lands
                // in the catch below.
                startLocalServersIfPossible(proxies)
                connectStartTime.getAndSet(System.currentTimeMillis())
                GlobalScope.launch(connectScope) {
                    startForegroundNotification(configIntent)
                }
                // Reached only after every component has started.
                onRunningStateUpdate(2)
            } catch (e: Exception) {
                logError(TAG, e)
                onRunningStateUpdate(4)
                // Same direct stopVpn call as above, for the same reason.
                stopVpn(3)
            }
        }
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
        // A fresh, empty list, so clients registered earlier get no further broadcasts, including
        // those caused by the stop below.
        callbacks = RemoteCallbackList<VpnCallback>()
        // The interface is closed and cleared before the posted stop runs, so that stop finds no
        // descriptor.
        vpnInterface?.close()
        vpnInterface = null
        stopSelf()
        handler?.post {
            stopVpnAction(6)
        }
        // The thread ends once the stop posted above has run.
        handlerThread?.quitSafely()
        logMessage(TAG) { "onDestroy $this" }
    }

    /**
     * Called when the system revokes VPN consent; this sends a stop of type 4, which the handler
     * accepts only in state 2 or 0.
     */
    override fun onRevoke() {
        super.onRevoke()
        logMessage(TAG) { "onRevoke $this" }
        val stopMsg = Message.obtain()
        stopMsg.what = 2
        val bundle = Bundle()
        bundle.putInt("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", 4)
        stopMsg.data = bundle
        handler!!.sendMessage(stopMsg)
    }

    /**
     * Each action is gated on connectionState as seen on the main thread and checked again in the
     * handler. Every path returns START_NOT_STICKY and updates the notification to "Tap to
     * connect".
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logMessage(TAG) { "onStartCommand $intent" }
        // The system does not restart the service with a null intent. A null intent is otherwise
        // ignored.
        intent ?: return Service.START_NOT_STICKY
        val action = intent.action
        // Accepted only in state 0.
        if ("com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN" == action && connectionState == 0) {
            val replaceMsg = Message.obtain()
            replaceMsg.what = 5
            val bundle = Bundle()
            replaceMsg.data = bundle
            handler!!.sendMessage(replaceMsg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CONNECT" == action && connectionState == 0) {
            logMessage(TAG) { "onStartCommand  $this" }
            // Only a present extra replaces the no-proxy set; a missing one keeps the previous
            // apps.
            val notUsingProxyApps = intent.getStringArrayListExtra("com.miderex.core.KEY_NOT_PROXY_APPS")
            notUsingProxyApps?.let { newApps ->
                notProxyApps.clear()
                notProxyApps.addAll(newApps)
            }
            val proxyList = intent.getParcelableArrayListExtra<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
            val trafficLog = intent.getParcelableExtra<RealTimeTrafficLog>("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG")
            val enableNotify = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
            val startMsg = Message.obtain()
            startMsg.what = 1
            val bundle = Bundle()
            bundle.putParcelableArrayList("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST", proxyList)
            bundle.putParcelable("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG", trafficLog)
            bundle.putBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION", enableNotify)
            startMsg.data = bundle
            handler!!.sendMessage(startMsg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_DISCONNECT" == action && (connectionState == 2 || connectionState == 0)) {
            logMessage(TAG) { "onStartCommand disconnect $this" }
            val stopMsg = Message.obtain()
            stopMsg.what = 2
            val bundle = Bundle()
            bundle.putInt(
                "com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE",
                intent.getIntExtra("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", 1)
            )
            stopMsg.data = bundle
            handler!!.sendMessage(stopMsg)
            GlobalScope.launch(connectScope) {
                updateNotification(configIntent, "Tap to connect", true)
            }
            // Returns early, so the notification update is not launched twice.
            return Service.START_NOT_STICKY
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_SERVER" == action && connectionState == 2) {
            val changeNodeMsg = Message.obtain()
            val proxyList = intent.getParcelableArrayListExtra<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
            val bundle = Bundle()
            bundle.putParcelableArrayList("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST", proxyList)
            changeNodeMsg.data = bundle
            changeNodeMsg.what = 3
            handler!!.sendMessage(changeNodeMsg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS" == action && connectionState == 2) {
            val changeSettingsMsg = Message.obtain()
            val apps = intent.getStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS")
            val bundle = Bundle()
            bundle.putStringArrayList("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS", apps)
            changeSettingsMsg.data = bundle
            changeSettingsMsg.what = 4
            handler!!.sendMessage(changeSettingsMsg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS" == action) {
            val startMsg = Message.obtain()
            val enableNotify = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
            val bundle = Bundle()
            bundle.putBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION", enableNotify)
            startMsg.data = bundle
            startMsg.what = 6
            handler!!.sendMessage(startMsg)
        }
        GlobalScope.launch(connectScope) {
            updateNotification(configIntent, "Tap to connect", true)
        }
        return Service.START_NOT_STICKY
    }

    /**
     * TrafficMonitor.currentTraffic returns a pair whose first element is sent. With no monitor
     * the traffic is null, and elapsed time is still sent.
     */
    fun reportTrafficStatus(connectionStatus: Int) {
        val trafficData = getTrafficMonitorData()
        updateTrafficLog(trafficData?.first, getElapsedTime(), connectionStatus)
    }

    fun updateCurrentTraffic() {
        val trafficData = getTrafficMonitorData()
        updateTraffic(trafficData?.first, currentProxy, getElapsedTime())
    }

    /**
     * Writes the state and notifies every client, all on broadcastScope. Since updates run there
     * in launch order, the last requested state is the one that stays.
     */
    open fun onRunningStateUpdate(state: Int) {
        GlobalScope.launch(broadcastScope) {
            setConnectionState(state)
            var total: Int
            try {
                // If beginBroadcast fails, the count is 0 and finishBroadcast is still called
                // below.
                total = callbacks.beginBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
                total = 0
            }
            for (i in 0 until total) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onRunningStateChanged(state)
                    } catch (e: DeadObjectException) {
                        logError(TAG, e)
                        // Only a dead client is queued for removal; other exceptions are logged
                        // and the client stays registered.
                        pendingCallbacks.add(callback)
                    } catch (e: Exception) {
                        logError(TAG, e)
                    }
                }
            }
            // Removes the dead clients queued by this broadcast and any earlier one before the
            // broadcast is closed.
            unregisterCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
            }
        }
    }

    /**
     * Same broadcast pattern as onRunningStateUpdate, sending traffic, the stored trafficLog, the
     * period and a status.
     */
    fun updateTrafficLog(traffic: Traffic?, period: Long, connectionStatus: Int) {
        GlobalScope.launch(broadcastScope) {
            var total: Int
            try {
                total = callbacks.beginBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
                total = 0
            }
            for (i in 0 until total) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onTrafficLogUpdated(traffic, trafficLog, period, connectionStatus)
                    } catch (e: DeadObjectException) {
                        logError(TAG, e)
                        pendingCallbacks.add(callback)
                    } catch (e: Exception) {
                        logError(TAG, e)
                    }
                }
            }
            unregisterCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
            }
        }
    }

    /**
     * Same broadcast pattern, sending traffic with the proxy and elapsed period.
     */
    fun updateTraffic(traffic: Traffic?, proxy: Proxy?, period: Long) {
        GlobalScope.launch(broadcastScope) {
            var total: Int
            try {
                total = callbacks.beginBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
                total = 0
            }
            for (i in 0 until total) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onTrafficUpdated(traffic, proxy, period)
                    } catch (e: DeadObjectException) {
                        logError(TAG, e)
                        pendingCallbacks.add(callback)
                    } catch (e: Exception) {
                        logError(TAG, e)
                    }
                }
            }
            unregisterCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
            }
        }
    }

    /**
     * Same broadcast pattern, sent once a connection ends.
     */
    internal fun onConnectionFinished(traffic: Traffic?, proxy: Proxy?, period: Long, disconnectType: Int) {
        GlobalScope.launch(broadcastScope) {
            var total: Int
            try {
                total = callbacks.beginBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
                total = 0
            }
            for (i in 0 until total) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        // The client receives disconnectType before period, the reverse of this
                        // method's parameter order.
                        callback.onConnectionFinished(traffic, proxy, disconnectType, period)
                    } catch (e: DeadObjectException) {
                        logError(TAG, e)
                        pendingCallbacks.add(callback)
                    } catch (e: Exception) {
                        logError(TAG, e)
                    }
                }
            }
            unregisterCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
            }
        }
    }

    /**
     * Scans /proc for processes whose first command-line word has a file name in
     * processNamesToKill and sends each one SIGKILL. Returns false if any kill failed. An
     * unreadable /proc listing returns true.
     */
    fun killAllOldProcess(processNamesToKill: Set<String> = defaultOldProcessSet()): Boolean {
        var allPass = true
        val filterFile = File("/proc").listFiles { _, fileName ->
            fileName.all { it in '0'..'9' || it.category == CharCategory.DASH_PUNCTUATION }
        } ?: return allPass
        for (folder in filterFile) {
            // A process that cannot be read, for example one that has already exited, is skipped.
            val cmdline = try {
                File(folder, "cmdline").bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                continue
            }
            val file = File(cmdline.split('\u0000').first())
            val appName = file.name
            logMessage(TAG) { "killAllOldProcess $file" }
            if (processNamesToKill.contains(appName)) {
                try {
                    Os.kill(Integer.parseInt(folder.name), OsConstants.SIGKILL)
                } catch (e: ErrnoException) {
                    // ESRCH, meaning the process has already gone, is not logged but still makes
                    // the result false.
                    if (e.errno != OsConstants.ESRCH) {
                        logError(TAG, e)
                    }
                    allPass = false
                }
            }
        }
        return allPass
    }

    /**
     * Same broadcast pattern, sending a host log line from HostServer.
     */
    internal fun logHost(msg: String) {
        GlobalScope.launch(broadcastScope) {
            var total: Int
            try {
                total = callbacks.beginBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
                total = 0
            }
            for (i in 0 until total) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onHostLogged(msg)
                    } catch (e: DeadObjectException) {
                        logError(TAG, e)
                        pendingCallbacks.add(callback)
                    } catch (e: Exception) {
                        logError(TAG, e)
                    }
                }
            }
            unregisterCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                logError(TAG, e)
            }
        }
    }

    /**
     * Runs the action on the single threadScope thread and blocks the caller until it returns.
     * handleConnection, stopVpnAction, applyNotProxyApps and handleWatcherEvent therefore never
     * overlap, and a handler thread calling in waits here. An action that throws still frees the
     * permit, and its exception reaches the caller.
     */
    fun atomicActionThreadAction(action: () -> Unit) {
        // Must not be called from inside an action: the one threadScope thread is busy with the
        // outer action, so the inner job never starts and both wait forever.
        runBlocking(threadScope) {
            actionSemaphore.acquire()
            try {
                action()
            } finally {
                releaseSemaphore(actionSemaphore)
            }
        }
    }

    /**
     * Releases only when no permit is free, that is while the permit is held, so a release can
     * never exceed the single permit. Returns whether it released. A null semaphore reads as -1
     * and is left alone.
     */
    private fun releaseSemaphore(semaphore: Semaphore?): Boolean {
        var released = false
        try {
            if ((semaphore?.availablePermits ?: -1) == 0) {
                semaphore?.release()
                released = true
            }
        } catch (e: Exception) {
            logMessage(TAG) { "releaseSemaphore error $e" }
        }
        return released
    }

    /**
     * The list may be null; UpdateAppsAction gets it as passed.
     */
    private fun applyNotProxyApps(apps: ArrayList<String>?) {
        atomicActionThreadAction {
            UpdateAppsAction(this, apps)()
        }
    }

    /**
     * A plain write; onRunningStateUpdate calls it from broadcastScope before notifying clients.
     */
    fun setConnectionState(state: Int) {
        connectionState = state
    }

    /**
     * Each component is created only when its field is null, so a second call reuses what exists.
     * localServer comes first because later components need it. PacketDispatcher and PingChecker
     * are started only while localServersEnabled is on. A missing input throws
     * NullPointerException to handleConnection.
     */
    private fun startLocalServersIfPossible(servers: List<Proxy>) {
        localServer = localServer ?: LibraryLoader { e ->
            logFailure(TAG, { "handleConnection libProcess exit" }, e)
            // Goes through the action lock, so it waits for any connect or stop in progress.
            stopVpnAction(32)
        }
        if (localServersEnabled && packetDispatcher == null) {
            packetDispatcher = PacketDispatcher(this, this, localServer).apply { start() }
        }
        trafficMonitor = trafficMonitor ?: TrafficMonitor(this, this).apply { start() }
        serverMonitor = serverMonitor ?: ServerMonitor(this, this).apply { start() }
        // An existing HostServer is only pointed at the first proxy; a new one gets the subclass
        // host lookup and store and sends its log lines to clients.
        hostServer = hostServer?.apply { updateProxy(servers[0]) } ?: HostServer(this, servers[0], { host, proxyName ->
            getHost(host, proxyName)
        }, { host, proxyName, addresses ->
            insertHost(host, proxyName, addresses)
        }, {
            logHost(it)
        }).apply { start() }
        connectionChecker = connectionChecker ?: ConnectionChecker(this, localServer ?: throw NullPointerException(), servers[0]).apply { start() }
        if (localServersEnabled && pingChecker == null) {
            // handleConnection sets pendingProxy whenever localServersEnabled is on, so it is
            // non-null here.
            pingChecker = PingChecker(this, localServer ?: throw NullPointerException(), pendingProxy ?: throw NullPointerException()).apply { start() }
        }
        // vpnInterface is non-null here because handleConnection returns early on a null
        // descriptor. Losing the descriptor stops the VPN with type 33.
        fdMonitor = fdMonitor ?: FdMonitor(this, localServer ?: throw NullPointerException(), vpnInterface ?: throw NullPointerException()) {
            stopVpnAction(33)
        }.apply { start() }
        // Each DnsGuard event sends the current state to clients again.
        dnsGuard = dnsGuard ?: DnsGuard(this).apply {
            start {
                handleWatcherEvent()
            }
        }
    }

    /**
     * Entry point for stops from outside an action: the handler, the engine exit and the
     * descriptor monitor.
     */
    internal fun stopVpnAction(disconnectType: Int) {
        logMessage(TAG) { "stopVpn $disconnectType" }
        atomicActionThreadAction {
            stopVpn(disconnectType)
        }
    }

    /**
     * The full stop (StopVpnAction) on the caller's thread, for callers that already run inside
     * atomicActionThreadAction.
     */
    internal fun stopVpn(disconnectType: Int) {
        StopVpnAction(this, disconnectType)()
    }

    /** Stops the engine; its exit is then not reported. */
    internal fun stopLibrary() {
        localServer?.stop()
    }

    /**
     * Stops what startLocalServersIfPossible started, then closes the interface. The interface
     * monitor stops first, so closing the descriptor is not reported as a loss.
     */
    internal fun stopComponents() {
        fdMonitor?.stop()
        stopLibrary()
        hostServer?.stop()
        trafficMonitor?.stop()
        serverMonitor?.stop()
        connectionChecker?.stop()
        pingChecker?.stop()
        dnsGuard?.close(GlobalScope)
        packetDispatcher?.close(GlobalScope)
        try {
            vpnInterface?.close()
        } catch (e: IOException) {
            logError(TAG, e)
        }
        // This method clears only these three fields; the others are left as they are here.
        fdMonitor = null
        serverMonitor = null
        pingChecker = null
    }

    /**
     * Sends the current state again under the action lock, so it waits until a running connect or
     * stop has finished.
     */
    private fun handleWatcherEvent() {
        atomicActionThreadAction {
            onRunningStateUpdate(getConnectionState())
        }
    }

    /**
     * Empties pendingCallbacks one client at a time. Each entry is removed even when unregister
     * throws, so the loop always ends.
     */
    private fun unregisterCallbacks() {
        while (true) {
            val callback = pendingCallbacks.firstOrNull()
            if (callback != null) {
                try {
                    callbacks.unregister(callback)
                } catch (e: Exception) {
                    logError(TAG, e)
                } finally {
                    pendingCallbacks.remove(callback)
                }
            } else {
                break
            }
        }
    }

    fun setEnableNotification(enable: Boolean) {
        enableNotification = enable
    }

    companion object {
        /**
         * Global switch read by handleConnection and startLocalServersIfPossible; it decides
         * whether pendingProxy, PacketDispatcher and PingChecker are set up.
         */
        var localServersEnabled = false

        var TAG = "VPN"

        /** When set, the local DNS server resolves bypass-listed hosts through the bypass server. */
        var IS_BYPASS_ENABLED = false

        fun isBypassEnabled() = IS_BYPASS_ENABLED

        /**
         * A value from 1000 to 1199, picked once when the class loads.
         */
        val randomOffset: Int = Random().nextInt(200).plus(1000)
    }
}
