/*
 * Runs splash, a connect click and a settings click once, then reads back the analytics events and
 * the first recorded exception from the crash reporter. Events are compared only among the
 * expected ones, so other lines may sit between them but their order and count must match. The
 * recorded custom keys must be exactly the debug flag.
 */
package com.supervip.vpn.screens

import com.supervip.vpn.host.next
import android.os.Looper
import android.view.View
import com.free.vpn.shoora.SplashActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import common.vpn.kit.app.data.util.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventsTest {

    @Test
    fun eventsOfARunReadBackFromTheCrashReporter() {
        val host = VpnHost().apply { consent = null } // the consent screen stays open
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waiting the full splash delay lets the splash start home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.splashDelay))
        val main = next(splash)
        main.findViewById<View>(R.id.btnConnect).performClick()
        // Pump still delivers any service starts the click made, but the connect stops at the open
        // consent screen; only the click's event matters here.
        host.pump(main)
        main.findViewById<View>(R.id.btnSetting).performClick()
        next(main)
        val events = logs().filter { it.startsWith("event ") }
        val expected = listOf("event flash", "event connect_click page=home", "event settings_click page=home", "event screen_view page=settings_page")
        // Filtering the logged events keeps their order, so a wrong order or a duplicate of an
        // expected event fails.
        assertEquals(expected, events.filter { it in expected })
        val crash = FirebaseCrashlytics.getInstance()
        assertTrue("ad-manager: on ad loaded" in logs())
        assertEquals("on ad loaded", crash.recordedExceptions.first().message)
        // The map must hold exactly one key, debug, set to false.
        assertEquals(mapOf("debug" to false), crash.customKeys)
        host.shutdown()
    }
}
