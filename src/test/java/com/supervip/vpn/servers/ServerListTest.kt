/*
 * Starts a local SOCKS server on port 1080 so the pings have something to reach, saves Frankfurt
 * as the current server and checks home's server view, then opens the server list and waits until
 * four rows show a delay. It checks the group and server order, the delays, the selected row, the
 * banner ad and the VIP lock, and that picking New York-1 connects, updates home and stores the
 * pick in both stores. The finally block shuts the host down and then ends the SOCKS process.
 */
package com.supervip.vpn.servers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.install.AppPreferences
import app.pref.AppPref
import com.facebook.ads.AdView
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.ServerSelectActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.host.Screens
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.servers.Servers.row
import com.supervip.vpn.servers.Servers.rows
import com.supervip.vpn.servers.Servers.text
import com.supervip.vpn.storm.R
import kotlinx.coroutines.runBlocking
import lib.data.remote.server.model.ServerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The home server view after a restart, then the server list opened from it with its measured pings, and
 * a pick that becomes the current server and connects.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerListTest {

    /** microsocks on 127.0.0.1:port; while someone else holds the port, waits and retries. */
    private fun startSocks(port: Int): Process {
        // Up to 60 tries, each waiting up to 2 s for the port and then pausing 1 s, so about three
        // minutes before giving up.
        repeat(60) {
            // Needs the executable on the PATH; otherwise start() throws an IOException and the
            // test fails at once.
            val process = ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "$port").start()
            val end = System.currentTimeMillis() + 2000
            while (process.isAlive && System.currentTimeMillis() < end) {
                // A connect within 200 ms shows something listens on the port, which may be
                // another process holding it.
                if (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess) {
                    Thread.sleep(100)
                    // Returned only if the new process is still alive 100 ms later; one that exits
                    // has lost the port to another holder.
                    if (process.isAlive) return process
                }
                Thread.sleep(50)
            }
            // Ends this try and waits a second so the port can be freed before the next start.
            process.destroy()
            Thread.sleep(1000)
        }
        // Throws IllegalStateException once every try has failed.
        error("port $port stays busy")
    }

    @Test
    fun listShowsPingsAndPickConnects() {
        val socks = startSocks(1080)
        val host = VpnHost()
        try {
            runBlocking { AppPref.saveCurrentServer(ServerInfo(3, "Germany Frankfurt", "Germany", "Frankfurt", 48, "127.0.0.1", 1082, false, "DE")) }
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val serverView = home.findViewById<ViewGroup>(R.id.serverView)
            // Children 1 and 2 of the server view hold the name and load texts; child 0 is the
            // flag image.
            fun shown() = (1..2).map { (serverView.getChildAt(it) as TextView).text.toString() }
            // Waits until home shows the saved server and its load.
            assertTrue(host.waitFor(home) { shown() == listOf("Germany Frankfurt", "Load 48%") })
            assertEquals(R.drawable.ic_flag, shadowOf((serverView.getChildAt(0) as ImageView).drawable).createdFromResId)

            serverView.performClick()
            val screen = Robolectric.buildActivity(ServerSelectActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
            // Waits until all four server rows show a measured delay ending in ms.
            assertTrue("pings", host.waitFor(screen) { rows(list).count { text(it, R.id.textDelay).endsWith("ms") } == 4 })
            // Each row gives either a group name or a server name, so the list reads groups
            // followed by their servers.
            val names = rows(list).map { text(it, R.id.textGroupName) + text(it, R.id.textServerName) }
            assertEquals(listOf("United States", "New York-1", "New York-2", "Germany", "Frankfurt-3", "Japan", "Tokyo-11"), names)
            // A delay above 0 ms shows a real measurement.
            assertTrue(text(row(list, "New York-1"), R.id.textDelay).removeSuffix(" ms").toInt() > 0)
            assertEquals("0 ms", text(row(list, "New York-2"), R.id.textDelay))
            // Only the saved current server's row is selected.
            assertEquals(listOf("Frankfurt-3"), rows(list).filter { it.isSelected }.map { text(it, R.id.textServerName) })
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
            assertTrue(screen.findViewById<ViewGroup>(R.id.bannerAdLayout).getChildAt(0) is AdView)
            Screens.save(screen, "servers")
            assertEquals(View.VISIBLE, row(list, "Tokyo-11").findViewById<View>(R.id.imageLock).visibility)
            // The locked VIP row is clicked to show it does not close the screen.
            row(list, "Tokyo-11").performClick()
            assertFalse("a locked VIP row can't be picked", screen.isFinishing)

            // An unlocked row closes the screen and connects.
            row(list, "New York-1").performClick()
            assertTrue(screen.isFinishing)
            assertTrue("connected", host.waitFor(home) { ConnectModel.getInstance().state.isConnected() })
            assertEquals("United States New York", host.service.get().getProxyName())
            // Home's server view now shows the picked server and its load.
            assertEquals(listOf("United States New York", "Load 35%"), shown())
            // Both the current server and the user's pick hold id 1.
            assertEquals(1, runBlocking { AppPref.getCurrentServer() }?.id)
            assertEquals(1, AppPreferences.INSTANCE.getUserSelectServer()?.id)
        } finally {
            // Runs even when an assertion fails, so the service is destroyed and the SOCKS process
            // ended.
            host.shutdown()
            socks.destroy()
        }
    }
}
