/*
 * Checks the about screen. Reached from settings it shows the version, and seven quick taps on the
 * developer view turn on developer mode; a newly built screen then shows debug controls whose
 * buttons record to the crash reporter, throw, or show the connect ad. A second test pins the tap
 * timing, and a third opens the privacy page and follows its progress bar. Taps are spaced by
 * advancing the main looper's clock, and developerMode is reset before each test because one test
 * turns it on.
 */
package com.supervip.vpn.screens

import com.supervip.vpn.host.next
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ads.config.AdManager
import app.core.vpn.feature.pref.ScreenUtils
import app.pref.AppPref
import com.free.vpn.shoora.main.AboutActivity
import com.free.vpn.shoora.main.PrivacyActivity
import com.free.vpn.shoora.main.SettingActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.supervip.vpn.host.Screens
import com.supervip.vpn.storm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// AboutActivity is instrumented so that its System.currentTimeMillis() follows the host's clock.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["com.free.vpn.shoora.main.AboutActivity"])
class AboutTest {
    /**
     * All timing in these tests goes through this looper's clock, including the tap spacing.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun developerModeOff() {
        AppPref.developerMode = false
    }

    /**
     * setup() runs the activity up to resumed, so each call gives a fresh screen built from the
     * current developerMode.
     */
    private fun openAbout() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun AboutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Idles before every click, first one included; tap(7, 0) makes seven clicks at the same
     * instant.
     */
    private fun AboutActivity.tap(times: Int, apartMillis: Long) = repeat(times) {
        looper.idleFor(Duration.ofMillis(apartMillis))
        findViewById<View>(R.id.viewDeveloper).performClick()
    }

    @Test
    fun aboutFromSettingsWithDeveloperMode() {
        looper.idleFor(Duration.ofMillis(200)) // the connect ad is loaded at startup
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnAboutUs).performClick()
        val about = next(settings) as AboutActivity
        assertEquals("Version:1.0.0.6", about.text(R.id.tvVersion))
        assertEquals(View.GONE, about.findViewById<View>(R.id.debugLayout).visibility)
        Screens.save(about, "about")
        // Seven taps with no time between them meet the quick-tap rule and switch developer mode
        // on.
        about.tap(7, 0)
        assertTrue(AppPref.developerMode)

        // The debug controls are checked on a newly built screen, not on the one that was tapped.
        val reopened = openAbout() as AboutActivity
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.debugLayout).visibility)
        assertEquals("Version:1.0.0.6(Debug) ", reopened.text(R.id.tvVersion))
        assertEquals("Sdk: vpn-sdk code: 1", reopened.text(R.id.sdkVersion))
        // One instance is read after each click; the newest recorded exception tells which button
        // ran.
        val crash = FirebaseCrashlytics.getInstance()
        reopened.findViewById<View>(R.id.btnReport).performClick()
        assertEquals("debug", crash.recordedExceptions.last().message)
        reopened.findViewById<View>(R.id.btnGetInfo).performClick()
        assertTrue(reopened.text(R.id.textDebug).startsWith("package: com.supervip.vpn.storm\nversion: "))
        Screens.save(reopened, "about-developer")
        // The crash button throws straight out of performClick, and only its message is checked.
        assertEquals("crash it", assertThrows(Exception::class.java) { reopened.findViewById<View>(R.id.btnCrash).performClick() }.message)
        reopened.findViewById<View>(R.id.btnAd).performClick()
        assertEquals("Show Ad Success", crash.recordedExceptions.last().message)
        // After the ad is shown, running the looper brings the connect ad back to loaded.
        looper.idle()
        assertTrue(AdManager.connectAd.isAdLoaded)
    }

    @Test
    fun sevenQuickTapsRule() {
        val about = openAbout()
        // Six taps 999 ms apart keep the count going but reach only six, so developer mode stays
        // off.
        about.tap(6, 999)
        assertFalse(AppPref.developerMode)
        // A 1000 ms gap is long enough to restart, so this tap counts as the first; five more at 0
        // ms make six, and the next one makes seven.
        about.tap(1, 1000) // a pause starts the count again
        about.tap(5, 0)
        assertFalse(AppPref.developerMode)
        about.tap(1, 0)
        assertTrue(AppPref.developerMode)
    }

    @Test
    fun privacyPageFromAbout() {
        val about = openAbout()
        about.findViewById<View>(R.id.tvPrivacy).performClick()
        // The click logs its event with page about_us before the privacy screen opens.
        assertTrue("event privacy_policy_click page=about_us" in logs())
        val privacy = next(about) as PrivacyActivity
        val web = privacy.findViewById<WebView>(R.id.wbPrivacy)
        assertEquals("http://www.vpn-privacy.example/privacy.html", shadowOf(web).lastLoadedUrl)
        val bar = privacy.findViewById<View>(R.id.lyWebProgress)
        // Progress is fed by hand; the bar width is screen width times progress over 100, so a 720
        // px screen at 40 gives 288 px.
        web.webChromeClient!!.onProgressChanged(web, 40)
        assertEquals(ScreenUtils.screenWidth(privacy) * 40 / 100, bar.layoutParams.width)
        assertEquals(View.VISIBLE, bar.visibility)
        Screens.save(privacy, "privacy")
        // At 100 the bar is hidden.
        web.webChromeClient!!.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
    }
}
