/*
 * Abstract BaseVpnService subclass that routes all its notification callbacks into
 * showKeepAliveNotification. Running-state updates are handled on connectScope. Each update
 * cancels the previous ticker. State 2 starts a loop that re-posts the notification every second
 * so the subclass can refresh its views, while 3 and 0 show the stopping or idle notification. The
 * DNS host cache is a concurrent map, so lookups and inserts may come from different threads.
 */
package com.miderex.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.miderex.core.BaseVpnService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The SDK's service base: a keep-alive notification built from the subclass's views and content
 * intent (in the foreground while connected, its duration following the connection), the bypass
 * apps, the session name and the host cache of the local DNS server.
 */
abstract class AppVpnService : BaseVpnService() {

    /** Resolved addresses, keyed by proxy name and domain. */
    private val hostCache = ConcurrentHashMap<String, List<String>>()

    /** The intent of the last notification shown; the state updates reuse it. */
    @Volatile
    private var notificationIntent: PendingIntent? = null

    /** Re-posts the notification once a second while connected. Only touched on connectScope. */
    private var ticker: Job? = null

    /**
     * Set in onDestroy and checked by showKeepAliveNotification, so a tick still in flight removes
     * the notification instead of re-posting it.
     */
    @Volatile
    private var destroyed = false

    open fun getSmallIcon(): Int = applicationInfo.icon

    open fun getCustomContentView(connected: Boolean): RemoteViews? = null

    open fun getCustomBigContentView(connected: Boolean): RemoteViews? = null

    open fun getContentIntent(): PendingIntent? = null

    /** Brings the views last returned by getCustomContentView/getCustomBigContentView up to date. */
    open fun updateNotification(
        connected: Boolean,
        duration: Long?,
        uploadBytes: Long?,
        downloadBytes: Long?,
        proxyName: String?,
        locked: Boolean?
    ) {
    }

    /** Apps the tunnel is limited to; empty means every app. */
    open fun getAllowedApps(): List<String> = emptyList()

    /** Torrent clients, kept out of the tunnel. */
    open fun getTorrentPackages(): List<String> = emptyList()

    /**
     * Shows the keep-alive notification, in the foreground while connected; removes it instead
     * when notifications are off.
     */
    open fun showKeepAliveNotification(pendingIntent: PendingIntent?, defaultTitle: String, connected: Boolean) {
        // Stored even when nothing is shown, so later state updates reuse the newest intent.
        notificationIntent = pendingIntent
        if (destroyed || !isEnableNotification()) {
            cancelNotification(pendingIntent)
            return
        }
        val contentView = getCustomContentView(connected)
        val bigContentView = getCustomBigContentView(connected)
        if (connected) {
            // When there is no monitor data, the byte counts passed on are null.
            val traffic = getTrafficMonitorData()?.first
            // The subclass updates the views returned above before they are attached, so the
            // notification carries the current duration and traffic.
            updateNotification(true, getElapsedTime(), traffic?.uploadBytes, traffic?.downloadBytes, getProxyName(), false)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 on. Creating a channel that already exists keeps the
        // same channel, so repeating this on every tick changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getSmallIcon())
            .setContentTitle(defaultTitle)
            .setContentText(if (connected) "Connected" else "Disconnected")
            .setContentIntent(pendingIntent ?: getContentIntent())
            .setCustomContentView(contentView)
            .setCustomBigContentView(bigContentView)
            .setOngoing(connected)
            .setOnlyAlertOnce(true)
            .build()
        if (connected) {
            // Calling startForeground again with the same id replaces the shown notification,
            // which is how each tick refreshes it.
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // false leaves the notification posted; notify then replaces it with a non-ongoing,
            // dismissible one.
            stopForeground(false)
            manager.notify(NOTIFICATION_ID, notification)
        }
    }

    /** Shown while the connection is being closed. */
    open fun showStoppingNotification(pendingIntent: PendingIntent?) {
        showKeepAliveNotification(pendingIntent, "Disconnecting", false)
    }

    override fun onRunningStateUpdate(state: Int) {
        super.onRunningStateUpdate(state)
        GlobalScope.launch(connectScope) {
            // Every state change first cancels the running ticker, so at most one loop exists;
            // codes other than 2, 3 and 0 only stop it.
            ticker?.cancel()
            ticker = null
            when (state) {
                2 -> ticker = GlobalScope.launch(connectScope) {
                    // isActive turns false on cancel, and delay then throws CancellationException,
                    // so the loop ends within one tick.
                    while (isActive) {
                        showKeepAliveNotification(notificationIntent, getSessionName(), true)
                        delay(1000L)
                    }
                }
                3 -> showStoppingNotification(notificationIntent)
                0 -> showKeepAliveNotification(notificationIntent, "Tap to connect", false)
            }
        }
    }

    override fun onDestroy() {
        destroyed = true
        // Cancelled on connectScope like every other ticker access; destroyed already keeps a late
        // tick from re-posting.
        GlobalScope.launch(connectScope) { ticker?.cancel() }
        super.onDestroy()
        // Runs after super.onDestroy and removes the notification and foreground status whatever
        // state the service ended in.
        cancelNotification(notificationIntent)
    }

    /** Nothing to prepare: the notification channel is created with the first notification. */
    override suspend fun prepareService() {
    }

    override fun showNotification(configIntent: PendingIntent?) {
        // Connected is judged by the same code 2 that starts the ticker.
        showKeepAliveNotification(configIntent, getSessionName(), getConnectionState() == 2)
    }

    override fun updateNotification(configIntent: PendingIntent?, status: String, showSpeed: Boolean) {
        showKeepAliveNotification(configIntent, status, getConnectionState() == 2)
    }

    override fun hideNotification(configIntent: PendingIntent?) {
        cancelNotification(configIntent)
    }

    override fun startForegroundNotification(configIntent: PendingIntent?) {
        showKeepAliveNotification(configIntent, getSessionName(), true)
    }

    override fun cancelNotification(configIntent: PendingIntent?) {
        // true also removes the foreground notification; cancel clears it as well when the service
        // was not in the foreground.
        stopForeground(true)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    /**
     * For example, proxy A and host h give the key A/h; a miss returns an empty list, not null.
     */
    override fun getHost(host: String, proxyName: String): List<String> = hostCache["$proxyName/$host"] ?: emptyList()

    override fun insertHost(host: String, proxyName: String, addresses: List<String>) {
        hostCache["$proxyName/$host"] = addresses
    }

    override fun getExtraBypassApps(): List<String>? = getTorrentPackages()

    override fun getSessionName() = applicationInfo.loadLabel(packageManager).toString()

    override fun createConfigIntent() = getContentIntent()

    companion object {
        private const val CHANNEL_ID = "vpn_keep_alive"
        private const val NOTIFICATION_ID = 1001
    }
}
