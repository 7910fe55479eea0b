/*
 * A Robolectric run that walks through the launcher, splash and home screens in native graphics
 * mode, printing each step and saving a PNG of both screens.
 */
package com.supervip.vpn

import android.os.Looper
import com.free.vpn.shoora.SplashActivity
import com.supervip.vpn.host.Screens
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.host.next
import common.vpn.kit.app.data.util.AppConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The app's start in its host (the README's start command, not part of the test run): the
 * launcher activity from the manifest, the splash delay, then the home screen, saved as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {

    @Test
    fun start() {
        val host = VpnHost()
        // Fails with an exception if the manifest declares no launcher activity.
        val launcher = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!
        println("start: launching ${launcher.component?.className}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        println("start: splash shown as ${Screens.save(splash, "splash")}")
        // Advances the main looper's clock by exactly the splash delay, so the splash's scheduled
        // navigation fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.splashDelay))
        val main = next(splash)
        println("start: after ${AppConfig.splashDelay} ms the splash opened ${main.javaClass.name}")
        // The condition never holds, so this only lets the home screen run until the 2000 limit
        // before it is captured.
        host.waitFor(main, 2000) { false }
        println("start: home screen shown as ${Screens.save(main, "home")}")
        host.shutdown()
    }
}
