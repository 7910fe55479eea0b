/*
 * Connects with counted traffic, then answers the stop dialog twice. Declining keeps the service
 * connected and opens no report. Accepting ends the connection: it stops the engine processes and
 * the interface, marks the notification Disconnected and starts LinkReportActivity. The report's
 * intent is built into a real activity, which must show ConnectModel's totals (3000 + 9000 = 12000
 * bytes) and its rating controls. Both helpers read the activity's shadow, whose started-activity
 * queue is emptied as it is read.
 */
package com.supervip.vpn.connect

import android.view.View
import android.view.ViewGroup
import app.dialog.StopConnectDialog
import app.info.NetworkUtils
import com.free.vpn.shoora.main.LinkReportActivity
import com.free.vpn.shoora.main.MainActivity
import com.supervip.vpn.host.ShadowVpnServiceBuilder
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Disconnect and the usage report: Stop -> no keeps the connection; Stop -> yes ends it and opens its usage report. */
@RunWith(RobolectricTestRunner::class)
class StopTest {

    /**
     * Taps Stop past the debounce and answers the dialog with the given button.
     */
    private fun MainActivity.answerStop(button: Int) {
        idle(600)
        findViewById<View>(R.id.btnStop).performClick()
        (ShadowDialog.getLatestDialog() as StopConnectDialog).findViewById<View>(button).performClick()
        idle(5000) // the disconnect animation and the step after it
    }

    /**
     * Pops started intents until one names LinkReportActivity; the sequence ends at the first
     * null, so an empty queue gives null and every popped intent is gone.
     */
    private fun MainActivity.startedReport() = generateSequence { shadowOf(this).nextStartedActivity }
        .firstOrNull { it.component?.className == LinkReportActivity::class.java.name }

    @Test
    fun stopAsksThenEndsTheConnectionAndReportsIt() {
        val host = VpnHost()
        val main = host.openHome()
        host.connectFrom(main)
        val service = host.service.get()
        host.countTraffic(3000, 9000)
        host.waitForTraffic(main)

        main.answerStop(R.id.btnClose)
        // Pumps the host so a disconnect set off by the close button would have reached the
        // service before the checks below.
        host.pump(main)
        assertEquals(2, service.getConnectionState())
        assertTrue(model.state.isConnected() && main.shows(R.id.layoutSpeed))
        assertNull(main.startedReport())

        main.answerStop(R.id.btnOk)
        val report = main.startedReport()!!
        // The result is set after the service stops, so the test waits for it rather than reading
        // it at once.
        assertTrue(host.waitFor(main) { model.connectResult.value != null })
        assertEquals(0, service.getConnectionState())
        assertTrue(model.state.isUnconnected() && main.shows(R.id.btnConnect))
        // The service stopped what it started: the engine and the interface.
        assertTrue(host.waitFor(main) { ProcessHandle.current().children().noneMatch { it.isAlive } })
        // The interface's descriptor was closed by the service.
        assertFalse(ShadowVpnServiceBuilder.lastEstablished.descriptor.fileDescriptor.valid())
        assertTrue(host.waitFor(main) { host.notificationViews()?.text(R.id.textDetail) == "Disconnected" })

        val result = model.connectResult.value!!
        // The totals are exactly the bytes counted once before the stop.
        assertEquals(3000L to 9000L, result.upload to result.download)
        assertTrue(result.duration >= 1000)
        val page = Robolectric.buildActivity(LinkReportActivity::class.java, report).setup().get()
        idle()
        assertEquals(NetworkUtils.formatTraffic(12000), page.text(R.id.textData))
        assertEquals(NetworkUtils.formatDuration(result.duration), page.text(R.id.textDuration))

        // A star swaps the feedback link for a thank-you button; either closes the page.
        page.findViewById<ViewGroup>(R.id.rateStarView).getChildAt(3).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.btnRateUs).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.btnFeedback).visibility)
        page.findViewById<View>(R.id.btnRateUs).performClick()
        assertTrue(page.isFinishing)
        // A report built without an intent still offers the feedback button, which also finishes
        // the page.
        val other = Robolectric.buildActivity(LinkReportActivity::class.java).setup().get()
        other.findViewById<View>(R.id.btnFeedback).performClick()
        assertTrue(other.isFinishing)
        host.shutdown()
    }
}
