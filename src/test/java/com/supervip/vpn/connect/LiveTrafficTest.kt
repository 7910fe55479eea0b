/*
 * Connects, feeds the host a counted amount of traffic, and checks that ConnectModel's samples,
 * the home screen's speed and time labels, and the keep-alive notification all follow it. Upload
 * 3000 and download 9000 bytes are counted once. The first sample therefore holds them, and later
 * samples fall to zero while the connected time keeps rising. The notification's remote views are
 * inflated to read their text, and its content intent is checked to open MainActivity.
 */
package com.supervip.vpn.connect

import app.info.NetworkUtils
import com.free.vpn.shoora.main.MainActivity
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live traffic and the keep-alive notification: speeds and time follow the traffic the host counts. */
@RunWith(RobolectricTestRunner::class)
class LiveTrafficTest {

    @Test
    fun speedsTimeAndNotificationFollowTheConnection() {
        val host = VpnHost()
        val main = host.openHome()
        host.connectFrom(main)
        // Counts 3000 bytes up and 9000 down, once; StopTest reads the same order back as upload
        // and download.
        host.countTraffic(3000, 9000)
        host.waitForTraffic(main)
        val stats = model.connectData.value!!
        // Bytes per second over a sample of a second or more.
        assertTrue(stats.downloadSpeed <= 9000)
        // Both directions share one sample period, so their ratio stays 9000 / 3000 = 3 whatever
        // that period is.
        assertEquals(3.0, stats.downloadSpeed.toDouble() / stats.uploadSpeed, 0.01)
        assertEquals(NetworkUtils.formatSpeed(stats.uploadSpeed), main.text(R.id.textUploadSpeed))
        assertEquals(NetworkUtils.formatSpeed(stats.downloadSpeed), main.text(R.id.textDownloadSpeed))

        // A second without traffic shows no speed; the connected time goes on.
        assertTrue(host.waitFor(main) { model.connectData.value!!.downloadSpeed == 0L })
        // With no traffic in the sample the formatter shows zero as "0 B/s".
        assertEquals("0 B/s", main.text(R.id.textDownloadSpeed))
        val time = model.connectData.value!!.connectTime
        assertTrue(time >= 1000)
        assertEquals(NetworkUtils.formatDuration(time), main.text(R.id.textConnectTime))

        // The notification shows the state and the duration, and opens the home screen.
        assertTrue(host.waitFor(main) { host.notificationViews()?.text(R.id.textDuration).let { it != null && it != "00:00:00" } })
        val views = host.notificationViews()!!
        assertEquals("Connected", views.text(R.id.textDetail))
        // savedIntent is the intent wrapped by the notification's PendingIntent, the one a tap
        // would start.
        val open = shadowOf(host.notification()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        host.shutdown()
    }
}
