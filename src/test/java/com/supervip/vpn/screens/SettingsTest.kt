/*
 * Walks from home to settings with the service bound, turns the notification switch off and on
 * again, and follows the change through the stored preference, the analytics log and the service's
 * notification, which appears or goes away only after pumping. It then checks the feedback, about
 * and proxy buttons by their logged event or the activity they start. The host is built before
 * home so home's bind reaches the registered binder.
 */
package com.supervip.vpn.screens

import com.supervip.vpn.host.next
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.install.AppPreferences
import app.pref.AppPref
import com.free.vpn.shoora.main.AboutActivity
import com.free.vpn.shoora.main.AppProxyActivity
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.SettingActivity
import com.supervip.vpn.host.Screens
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {

    @Test
    fun settingsFromHomeAndTheNotificationSwitch() {
        val host = VpnHost()
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service's notification appears only once home's bind and starts have been pumped
        // through.
        assertTrue(host.waitFor(main) { notifications.allNotifications.isNotEmpty() })
        main.findViewById<View>(R.id.btnSetting).performClick()
        assertTrue("event settings_click page=home" in logs())
        val settings = next(main) as SettingActivity
        // Pumping lets the settings screen load its native ad into the layout.
        host.pump(settings)
        assertEquals(1, settings.findViewById<ViewGroup>(R.id.nativeAdLayout).childCount)
        Screens.save(settings, "settings")

        val switch = settings.findViewById<View>(R.id.imageNotificationSwitch)
        // Selected means notifications on, the state the run starts in.
        assertTrue(switch.isSelected)
        switch.performClick()
        val stored = host.app.getSharedPreferences("vpn_app_preference", Context.MODE_PRIVATE)
        // Both the stored key and AppPreferences must read false; the default of true means a
        // missing key also fails.
        assertFalse(stored.getBoolean("key_notification_switch", true) || AppPreferences.INSTANCE.isNotificationEnabled())
        assertTrue("event notification_switch page=settings noti_action=off" in logs())
        // The notification goes away only after the change has been pumped through to the service.
        assertTrue(host.waitFor(settings) { notifications.allNotifications.isEmpty() })

        // A new screen reads the stored off state, so its switch starts unselected.
        val reopened = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switchAgain = reopened.findViewById<View>(R.id.imageNotificationSwitch)
        assertFalse(switchAgain.isSelected)
        switchAgain.performClick()
        assertTrue(AppPref.notificationSwitch)
        assertTrue(host.waitFor(reopened) { notifications.allNotifications.isNotEmpty() })

        reopened.findViewById<View>(R.id.btnFeedback).performClick()
        assertTrue("event feedback_click page=settings" in logs())
        reopened.findViewById<View>(R.id.btnAboutUs).performClick()
        // nextStartedActivity consumes the intent it returns, so the next check sees only the
        // proxy screen's start.
        assertEquals(AboutActivity::class.java.name, shadowOf(reopened).nextStartedActivity.component?.className)
        reopened.findViewById<View>(R.id.btnProxy).performClick()
        assertEquals(AppProxyActivity::class.java.name, shadowOf(reopened).nextStartedActivity.component?.className)
        host.shutdown()
    }
}
