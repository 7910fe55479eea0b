/*
 * Saves Frankfurt as the current server, opens home, then removes the network and runs the
 * connection check screen from home's for-result request. The wait loop advances the main looper
 * by exactly the wall time that passed, so time limits inside the check run as long as on a
 * device. The check's result is handed back to home by hand, home then shows the network error,
 * and restoring the saved network lets Fix connect to the saved server.
 */
package com.supervip.vpn.servers

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.dialog.ConnectErrorDialog
import app.pref.AppPref
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.NetworkTestActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import kotlinx.coroutines.runBlocking
import lib.data.remote.server.model.ServerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Connection check and fix: offline, the check marks the network (and server) row failed and its FIX takes home to
 * the fix path, which shows the network error; with the network back, Fix reconnects to the
 * current server.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionCheckTest {

    @Test
    fun offlineCheckThenFix() {
        val host = VpnHost()
        // saveCurrentServer suspends, so runBlocking waits for it to finish before home is built.
        runBlocking { AppPref.saveCurrentServer(ServerInfo(3, "Germany Frankfurt", "Germany", "Frankfurt", 48, "127.0.0.1", 1082, false, "DE")) }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ConnectModel.getInstance()
        // Home has picked up the saved server before the network goes away.
        assertTrue(host.waitFor(home) { model.currentServer != null })
        val network = shadowOf(host.app.getSystemService(ConnectivityManager::class.java))
        // Kept so it can be restored later; it has to be read before the network is set to null.
        val online = host.app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)

        home.findViewById<View>(R.id.layoutTest).performClick()
        // Reading the request consumes it; its intent is what builds the check screen.
        val request = shadowOf(home).nextStartedActivityForResult
        val check = Robolectric.buildActivity(NetworkTestActivity::class.java, request.intent).setup().get()
        val button = check.findViewById<TextView>(R.id.btnResult)
        // The host checks reach for the internet, closed here; the looper's clock keeps pace with
        // real time so their 20 s bound holds as it would.
        val end = System.currentTimeMillis() + 60_000
        var last = System.currentTimeMillis()
        while (button.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Advances by the real time since the last step: a 20 ms sleep plus 5 ms of work moves
            // the looper 25 ms. The loop gives up after 60 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - last))
            last = System.currentTimeMillis()
        }
        fun mark(id: Int) = shadowOf(check.findViewById<ImageView>(id).drawable).createdFromResId
        // Both the network row and the server row show the failed mark.
        assertEquals(R.drawable.icon_check_wrong, mark(R.id.imageResult1))
        assertEquals(R.drawable.icon_check_wrong, mark(R.id.imageResult2))
        assertEquals("FIX", button.text)

        button.performClick()
        // FIX sets the check screen's result; passing that code and intent to home stands for the
        // result delivery.
        shadowOf(home).receiveResult(request.intent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        assertTrue(ShadowDialog.getLatestDialog() is ConnectErrorDialog)
        // Fixing while offline shows the error and leaves the model unconnected.
        assertTrue(model.state.isUnconnected())

        network.setActiveNetworkInfo(online)
        // With the saved network back, Fix connects to the current server.
        home.findViewById<View>(R.id.layoutFix).performClick()
        assertTrue("connected", host.waitFor(home) { model.state.isConnected() })
        assertEquals("Germany Frankfurt", host.service.get().getProxyName())
        host.shutdown()
    }
}
