/*
 * Steps shared by the connect tests, which drive MainActivity as a user would and read back
 * Robolectric's records. A test taps, sets the host's consent answer, then waits through
 * VpnHost.waitFor on ConnectModel's singleton state, while idle advances the main looper.
 * tapConnectUntilConsent must come first in a connect: it clears the consent answer and leaves the
 * consent request open for the test to answer.
 */
package com.supervip.vpn.connect

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/* Steps the connect tests share: the home screen driven as a user drives it. */

internal val model get() = ConnectModel.getInstance()

/**
 * Runs the main looper's due tasks and advances its clock by millis; with zero it runs only what
 * is due now.
 */
internal fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * setup takes the activity through create, start and resume, then one pump lets the host handle
 * what it started.
 */
internal fun VpnHost.openHome(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pump(it) }

/** Taps Connect (past its debounce) and waits until the VPN consent screen is open, unanswered. */
internal fun VpnHost.tapConnectUntilConsent(main: MainActivity) {
    // Null leaves the consent screen unanswered until the test sets true or false.
    consent = null
    // Advancing 600 ms lets an earlier tap's debounce lapse, so this click is not swallowed.
    idle(600)
    main.findViewById<View>(R.id.btnConnect).performClick()
    assertTrue("consent asked", waitFor(main) { main.consentRequest() != null })
}

/** Connects from the home screen and waits until it shows Connected (past its 700 ms step). */
internal fun VpnHost.connectFrom(main: MainActivity) {
    tapConnectUntilConsent(main)
    consent = true
    assertTrue("connected", waitFor(main) { model.state.isConnected() })
    // Two more seconds let the 700 ms step and the layout changes after it finish before the
    // caller checks the screen.
    idle(2000)
}

/** Waits for a traffic sample that holds the traffic counted. */
internal fun VpnHost.waitForTraffic(main: MainActivity) =
    assertTrue("traffic", waitFor(main) { (model.connectData.value?.downloadSpeed ?: 0) > 0 })

/**
 * Peeking leaves the request queued, so later checks and receiveResult still find it.
 */
internal fun MainActivity.consentRequest() = shadowOf(this).peekNextStartedActivityForResult()

/**
 * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
 */
internal fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Searches the whole window, so views in dialogs' own windows are not found this way; those go
 * through View.text on their decor view.
 */
internal fun Activity.text(id: Int) = window.decorView.text(id)

/**
 * The last notification posted, or null once none is showing.
 */
internal fun VpnHost.notification() =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

/** The notification's views as the system would draw them. */
internal fun VpnHost.notificationViews(): View? = notification()?.contentView?.apply(app, FrameLayout(app))
