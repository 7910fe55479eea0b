/*
 * Connects from the home screen, then checks the app grid's alphabetical cells and the five
 * recommended apps with the browsers first. It also checks that tapping an app launches it and
 * moves it to the front of the recommendations.
 */
package com.supervip.vpn.apps

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The home grid of the installed apps, its recommended row, and a tap that launches an app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // the whole grid on screen
class AppGridTest {

    @Test
    fun connectedHomeShowsAppsAndTapLaunchesAndRecommendsIt() {
        installApps()
        val host = VpnHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // LoadAppInfos
        main.findViewById<View>(R.id.btnConnect).performClick()
        assertTrue("connected", host.waitFor(main) { ConnectModel.getInstance().state.isConnected() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the finish animation
        val grid = main.findViewById<RecyclerView>(R.id.appListView)
        assertEquals(View.VISIBLE, grid.visibility)
        val recommended = main.findViewById<ViewGroup>(R.id.layoutRecommendApps)
        // Eight grid children are the seven installed apps plus one leading child that is not an
        // app cell; five of the seven are expected as recommendations.
        assertTrue("grid", host.waitFor(main) { grid.childCount == 8 && recommended.childCount == 5 })

        // Starts at index 1 to skip that leading child.
        val cells = (1 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.textName) }
        // The expected order is the labels sorted case-insensitively: Bank, Camera, Chrome,
        // Firefox, Maps, Notes, Zoom.
        assertEquals(APPS.values.sortedBy { it.lowercase() }, cells.map { it.text.toString() })
        val names = recommended.rows(R.id.textName).keys.toList()
        assertEquals(listOf("Chrome", "Firefox"), names.take(2))
        // A distinct count of 5 proves that no app is recommended twice.
        assertEquals(5, names.distinct().size)

        shadowOf(main).clearNextStartedActivities()
        (cells.first { it.text == "Notes" }.parent as View).performClick()
        assertEquals("com.example.notes", shadowOf(main).nextStartedActivity.`package`)
        // The launched app becomes a recent app, which outranks the browsers in the
        // recommendations.
        assertTrue("recent first", host.waitFor(main) { recommended.rows(R.id.textName).keys.first() == "Notes" })
        host.shutdown()
    }
}
