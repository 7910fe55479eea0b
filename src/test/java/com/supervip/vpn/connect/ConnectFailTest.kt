/*
 * Drives the home screen through a VpnHost under Robolectric to check how a connect can fail and
 * end. A refused consent leaves the app unconnected, with no dialog and no interface built. An
 * accepted consent that still gets no interface raises ConnectErrorDialog, and its reconnect
 * button then connects. Finished connections with codes 1, 3 and 5 are checked for which of them
 * raise the dialog. The phases share the host's consent switch, ConnectModel's singleton state and
 * Robolectric's latest-dialog record, so each phase resets or waits on these before the next
 * begins.
 */
package com.supervip.vpn.connect

import android.app.Activity
import android.view.View
import app.dialog.ConnectErrorDialog
import com.supervip.vpn.host.ShadowVpnServiceBuilder
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Connect failures and the closed-connection dialog: a refused consent; a start that gets no interface, then reconnect; the codes explained. */
@RunWith(RobolectricTestRunner::class)
class ConnectFailTest {

    @Test
    fun refusedConsentAndFailedStartEndUnconnected() {
        val host = VpnHost()
        val main = host.openHome()
        host.tapConnectUntilConsent(main)
        // False answers the open consent request as refused; the wait below then sees the model
        // fall back to unconnected.
        host.consent = false
        assertTrue(host.waitFor(main) { model.state.isUnconnected() })
        idle()
        assertTrue(main.shows(R.id.btnConnect))
        assertNull(ShadowDialog.getLatestDialog())
        // A count of zero proves the refused start never built an interface.
        assertEquals(0, ShadowVpnServiceBuilder.establishCount)

        // The user says yes, but the system still has the app unprepared: no interface (code 4).
        host.tapConnectUntilConsent(main)
        // Delivers RESULT_OK straight to the activity for the consent intent it started, so the
        // host's consent switch, still null from tapConnectUntilConsent, is bypassed.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(host.waitFor(main) { ShadowDialog.getLatestDialog() is ConnectErrorDialog })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.connection_failed), dialog.window!!.decorView.text(R.id.textTitle))
        assertTrue(model.state.isUnconnected() && main.shows(R.id.btnConnect))
        assertNull("no traffic, no report", model.connectResult.value)

        // Consent is switched on before the reconnect tap, so the consent asked again is granted
        // at once.
        host.consent = true
        dialog.findViewById<View>(R.id.btnReconnect).performClick()
        assertTrue(host.waitFor(main) { model.state.isConnected() })

        // A user's stop (1) is not explained; 3 (server unavailable) and 5 (failed) are.
        ShadowDialog.reset()
        // Calls the service's finish hook directly with no traffic or proxy; the fourth argument
        // is the end code under test.
        host.service.get().onConnectionFinished(null, null, 0, 1)
        assertTrue(host.waitFor(main) { model.state.isUnconnected() })
        assertNull(ShadowDialog.getLatestDialog())
        for ((code, title) in listOf(3 to R.string.server_unavailable, 5 to R.string.connection_failed)) {
            host.service.get().onConnectionFinished(null, null, 0, code)
            // Each code is matched by the dialog's title, so the wait passes only once the latest
            // dialog carries that code's string, for example server_unavailable for 3.
            assertTrue(host.waitFor(main) { ShadowDialog.getLatestDialog()?.window?.decorView?.text(R.id.textTitle) == main.getString(title) })
        }
        host.shutdown()
    }
}
