/*
 * Checks what application start leaves behind and the timed steps after it, then the splash delay.
 * Times are offsets from start, the uptime when the test instance was made, and at() advances the
 * main looper to such an offset, so each pair of calls pins a step between two milliseconds: the
 * connect ad is requested at 0 and loaded by 100, loadAppInfos runs at 500, and a fifth tracer
 * step appears at 1000. The last part shows that a splash destroyed before its delay starts
 * nothing.
 */
package com.supervip.vpn.screens

import com.supervip.vpn.host.next
import android.os.Looper
import android.os.SystemClock
import ads.config.AdConfigLoader
import ads.config.AdManager
import app.pref.AppPref
import com.free.vpn.shoora.SplashActivity
import com.free.vpn.shoora.VpnAppService
import com.free.vpn.shoora.main.MainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import common.vpn.kit.app.data.util.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.client.core.app.state.debug.Tracer
import vpn.client.core.app.state.info.AppInfo
import vpn.sdk.core.ping.PingChecker
import vpn.sdk.core.ping.PingConfig
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val start = SystemClock.uptimeMillis()

    /** Lets the clock run to [ms] after the application started. */
    private fun at(ms: Long) = looper.idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()))

    /**
     * Reads a private static field by reflection; get(null) works only for static fields, and a
     * renamed field throws NoSuchFieldException.
     */
    private fun sdk(field: String) = PingChecker::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null)

    @Test
    fun applicationInitThenSplashOpensHome() {
        // VpnApplication.onCreate has run InitHelper.initAll.
        val crash = FirebaseCrashlytics.getInstance()
        assertEquals(false, crash.customKeys["debug"])
        assertTrue(crash.isCrashlyticsCollectionEnabled)
        // Whatever follows " +" is dropped from each step, so only the step names and their order
        // are compared.
        assertEquals(listOf("activation", "fabric", "vpn-sdk-start", "vpn-sdk-end"), Tracer.instance.steps().map { it.substringBefore(" +") })
        assertEquals(VpnAppService::class.java, sdk("serviceClass"))
        val ping = sdk("config") as PingConfig
        assertEquals(4, ping.retryCount)
        // The ping interval in milliseconds must equal the app interval times 1000.
        assertEquals(AppInfo.interval * 1000, ping.intervalMillis)
        // The launch time must be positive and not later than now.
        assertTrue(AppPref.lastLaunchTime in 1..System.currentTimeMillis())
        assertEquals(listOf(AdManager.instance.connectPlacementId()), AdConfigLoader.instance.getInterstitialIds())
        // No connect ad exists before the looper has run.
        assertNull(AdManager.connectAd)
        at(0)
        assertFalse(AdManager.connectAd.isAdLoaded)
        assertTrue("ad-manager: use ad id: YOUR_CONNECT_PLACEMENT_ID" in logs())
        at(100)
        assertTrue(AdManager.connectAd.isAdLoaded)
        at(499)
        // At 499 ms loadAppInfos has not run; at 500 it has, so its delay is exactly 500 ms.
        assertFalse("init-helper: init loadAppInfos" in logs())
        at(500)
        assertTrue("init-helper: init loadAppInfos" in logs())
        at(999)
        // Still four steps at 999 ms; the fifth, starting with feedback, appears at 1000.
        assertEquals(4, Tracer.instance.steps().size)
        at(1000)
        assertTrue(Tracer.instance.steps()[4].startsWith("feedback"))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue("event flash" in logs())
        // One millisecond before the delay ends, the splash has started nothing.
        at(1000 + AppConfig.splashDelay - 1)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        at(1000 + AppConfig.splashDelay)
        assertTrue(next(splash) is MainActivity)
        // The splash finishes itself and sets the static hasInit flag.
        assertTrue(splash.isFinishing && SplashActivity.hasInit)

        // A splash left before its delay opens no home screen.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Paused, stopped and destroyed well before the delay, so any start it had scheduled must
        // not happen.
        left.pause().stop().destroy()
        looper.idleFor(Duration.ofMillis(AppConfig.splashDelay))
        assertNull(shadowOf(left.get()).peekNextStartedActivity())
    }
}
