/*
 * Opens home with no active network and checks which dialog it raises: under the zh locale a block
 * dialog alone whose OK finishes home, otherwise the network error dialog whose OK only closes it.
 * The third test calls showBlockDialogIfNeed directly on an about screen while changing the SIM
 * operator code. Every check reads the latest dialog Robolectric recorded.
 */
package com.supervip.vpn.screens

import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import app.dialog.ConnectErrorDialog
import com.free.vpn.shoora.main.AboutActivity
import com.free.vpn.shoora.main.MainActivity
import com.supervip.vpn.storm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeDialogsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openHomeOffline(): MainActivity {
        // A null active network means offline; it is set before the activity is built so its first
        // checks see it.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Idling runs the posted checks that show the dialogs.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * The cast fails the test if no dialog, or a dialog of another type, is the latest.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog() as ConnectErrorDialog

    @Test
    @Config(qualifiers = "zh")
    fun blockDialogForChineseFinishesHome() {
        val main = openHomeOffline()
        // The block dialog alone: the network check is skipped.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(main.getString(R.string.service_unavailable), shownDialog().title)
        assertTrue("event service_unavailable page=home" in logs())
        shownDialog().findViewById<View>(R.id.btnOk).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun networkErrorDialogWhenOffline() {
        val main = openHomeOffline()
        val dialog = shownDialog()
        assertEquals(main.getString(R.string.network_error), dialog.title)
        assertTrue("event connection_error page=home action=network_error" in logs())
        dialog.findViewById<View>(R.id.btnOk).performClick()
        // Both must be false: the dialog closed, and home still running.
        assertFalse(dialog.isShowing || main.isFinishing)
    }

    @Test
    fun blockRuleForSimCountry() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val sim = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // With no SIM operator set, nothing is blocked.
        assertFalse(activity.showBlockDialogIfNeed())
        sim.setSimOperator("31026")
        // One operator code still leaves the rule off; the next one turns it on, and the call also
        // shows the dialog.
        assertFalse(activity.showBlockDialogIfNeed())
        sim.setSimOperator("46001")
        assertTrue(activity.showBlockDialogIfNeed())
        assertTrue(shownDialog().isShowing)
    }
}
