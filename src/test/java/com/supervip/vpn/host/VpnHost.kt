/*
 * Builds one VpnAppService under Robolectric and wires it into the application so that every
 * bindService to it returns the binder made in init. Tests then drive the system side through
 * pump: it runs the main looper, delivers each queued startService intent with a rising start id,
 * and answers the consent screen. waitFor repeats pump until a condition holds. The host must be
 * built before any activity binds or starts the service, and shutdown destroys the service at the
 * end of a test.
 */
package com.supervip.vpn.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.install.AppPreferences
import com.free.vpn.shoora.VpnAppService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * Plays the system's part for the app under Robolectric, and nothing more: it creates the VPN
 * service, hands its binder to bindService, delivers the intents startService recorded, answers
 * the VPN consent screen, puts the engine stand-in where the app looks for native libraries and
 * counts traffic in TrafficStats.
 */
class VpnHost(val app: Application = RuntimeEnvironment.getApplication()) {
    /**
     * Created once in init and bound for the whole life of the host; every delivered start command
     * goes to this same instance.
     */
    val service: ServiceController<VpnAppService>
    /**
     * Rises by one for each delivered intent, so the first start command gets id 1.
     */
    private var startId = 0
    /**
     * Running totals rather than deltas: countTraffic(100, 0) called twice makes TrafficStats
     * report 200 sent bytes.
     */
    private var txBytes = 0
    private var rxBytes = 0

    /** The answer the consent screen gives; null leaves it open. */
    var consent: Boolean? = true

    init {
        // Points the app's native library folder at stubs/host, resolved against the working
        // directory, so anything the app loads from its library folder is looked up there.
        app.applicationInfo.nativeLibraryDir = File("stubs/host").absolutePath
        // The local DNS server's upstream stays on this machine unless a test chose one.
        if (System.getProperty("vpn.dns.upstream") == null) System.setProperty("vpn.dns.upstream", "127.0.0.1:53")
        // A non-null prepare result means consent is still needed, so the app has to open the
        // consent screen; pump clears it only when the answer is yes.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        ShadowVpnServiceBuilder.reset()
        // create() runs onCreate only; start commands arrive later, one per intent, through pump.
        service = Robolectric.buildService(VpnAppService::class.java).create()
        // The notification setting is read once here, so a later change to it does not alter this
        // bind intent.
        val bind = Intent(app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
            .putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", AppPreferences.INSTANCE.isNotificationEnabled())
        // Registers the service's own binder for its component, so bindService from any activity
        // connects to this instance with no real system behind it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnAppService::class.java), service.get().onBind(bind)
        )
    }

    /** Traffic through the device since the last call, as TrafficStats' totals count it. */
    fun countTraffic(sent: Int, received: Int) {
        txBytes += sent
        rxBytes += received
        ShadowTrafficStats.setTotalTxBytes(txBytes)
        ShadowTrafficStats.setTotalRxBytes(rxBytes)
    }

    /**
     * One round of the system: the main looper runs, started intents reach the service and an
     * open consent screen of the activity is answered.
     */
    fun pump(activity: Activity? = null) {
        // Runs posted main-thread work first, so startService calls made by that work are recorded
        // before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle()
        // Delivers recorded starts in order until none is left, including any started while
        // earlier ones were delivered.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, ++startId)
        }
        // With consent null, returns here and leaves any pending consent request unanswered.
        val answer = consent ?: return
        // Returns when no activity is given or it has no pending for-result start; reading the
        // request consumes it, so each request is answered once.
        val request = activity?.let { shadowOf(it).nextStartedActivityForResult } ?: return
        // Only a yes clears the prepare result, so later prepare calls report consent given; after
        // a no, the next connect asks again.
        if (answer) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (answer) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        // Idles again so the activity's result handling runs before pump returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until the condition holds; false after the timeout. */
    fun waitFor(activity: Activity? = null, timeoutMillis: Long = 15_000, condition: () -> Boolean): Boolean {
        // Wall-clock deadline; with the 20 ms sleep, the default 15 s allows at most about 750
        // rounds.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            pump(activity)
            // The condition is checked only after a pump, so even an already-true condition costs
            // one round.
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Stops the service as the system would at the end of a run, ending its engine. */
    fun shutdown() {
        // Runs the service's onDestroy, then idles so work it posts finishes before the test ends.
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
