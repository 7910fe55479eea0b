/*
 * Uses the plain Robolectric application to check that the launcher intent opens the splash, which
 * starts MainActivity after AppConfig.splashDelay with its main controls visible.
 */
package com.supervip.vpn

import android.app.Activity
import android.os.Looper
import android.view.View
import com.free.vpn.shoora.SplashActivity
import com.free.vpn.shoora.main.MainActivity
import com.supervip.vpn.storm.R
import common.vpn.kit.app.data.util.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Start: the manifest's launcher shows the splash, which opens the home screen after its delay. */
    @Test
    fun launcherSplashOpensHome() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Nothing may start before the delay elapses, so an early navigation fails here.
        assertNull(shadowOf(splash).nextStartedActivity)
        // Idling the main looper for exactly splashDelay runs the splash's delayed task without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.splashDelay))
        val next = shadowOf(splash).nextStartedActivity
        // Only the target class is compared, not extras or flags.
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Builds MainActivity from the intent the splash started, so any extras it carries reach
        // the activity.
        val main: Activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnConnect).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.serverView).visibility)
    }
}
