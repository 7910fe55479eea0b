/*
 * Exercises the per-app proxy screen: a save with fewer than five selected apps is refused, and a
 * valid save stores the unselected apps as bypassing the VPN. Those apps become the disallowed
 * applications of the next interface. Saving while connected rebuilds the interface and reloads
 * the home grid without them.
 */
package com.supervip.vpn.apps

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.install.AppPreferences
import app.pref.AppPref
import com.free.vpn.shoora.main.AppProxyActivity
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.model.AppProxyModel
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.host.ShadowVpnServiceBuilder
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Per-app proxy: the screen's save, refused under five apps, applied on the next connect and while connected. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // every row on screen
class AppProxyTest {

    private fun tap(screen: Activity, vararg names: String) {
        // Idles first so the list has bound its rows before they are looked up by title; getValue
        // throws on a missing name.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView).rows(R.id.textTitle)
        names.forEach { rows.getValue(it).performClick() }
    }

    private fun save(screen: Activity) {
        screen.findViewById<View>(R.id.btnSave).performClick()
        // Gives the save's main-thread work 200 ms to run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun savedNoProxyAppsAreDisallowedOnConnectAndWhileConnected() {
        installApps()
        val host = VpnHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // LoadAppInfos
        assertTrue("apps", host.waitFor(main) { AppProxyModel.getInstance().allApps.size == 7 })

        var screen: Activity = Robolectric.buildActivity(AppProxyActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.layoutSelectAll).performClick() // all were selected: none now
        tap(screen, "Camera", "Chrome", "Firefox", "Maps")
        save(screen)
        // With four apps selected the save is refused: the screen stays open and nothing is
        // stored.
        assertEquals("Please select at least 5 apps", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertTrue(AppPref.noProxyAppSet.isEmpty())
        tap(screen, "Notes")
        // With Notes the selection reaches five, the minimum, so the save goes through.
        save(screen)
        assertTrue(screen.isFinishing)
        val bankZoom = setOf("com.example.bank", "com.example.zoom")
        // The two apps left unselected, Bank and Zoom, are the ones stored as bypassing the proxy.
        assertEquals(bankZoom, AppPref.noProxyAppSet)
        // Also stored where PingChecker.connect reads the block list for the service.
        assertEquals(bankZoom, AppPreferences.INSTANCE.lastNotUsingProxyApps.toSet())

        main.findViewById<View>(R.id.btnConnect).performClick()
        assertTrue("connected", host.waitFor(main) { ConnectModel.getInstance().state.isConnected() })
        // The shadow builder records the last established interface, so its disallowed apps show
        // what the service received.
        assertEquals(bankZoom, ShadowVpnServiceBuilder.lastEstablished.disallowedApplications.toSet())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the finish animation
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.btnAppProxy).performClick()
        // Opens the screen from the intent the button started, as the app would.
        screen = Robolectric.buildActivity(AppProxyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.layoutSelectAll).performClick() // Bank and Zoom were off: all now
        tap(screen, "Maps", "Notes")
        save(screen)
        // A second establish shows that saving while connected rebuilt the interface without a
        // reconnect.
        assertTrue("re-established", host.waitFor(main) { ShadowVpnServiceBuilder.establishCount == 2 })
        assertEquals(setOf("com.example.maps", "com.example.notes"), ShadowVpnServiceBuilder.lastEstablished.disallowedApplications.toSet())
        val grid = main.findViewById<RecyclerView>(R.id.appListView)
        // The grid lists only proxied apps: Maps and Notes now bypass, so five remain in
        // alphabetical order.
        assertTrue("grid reloaded", host.waitFor(main) {
            (1 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.textName).text } ==
                listOf("Bank", "Camera", "Chrome", "Firefox", "Zoom")
        })
        host.shutdown()
    }
}
