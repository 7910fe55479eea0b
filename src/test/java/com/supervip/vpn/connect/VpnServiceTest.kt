/*
 * Drives VpnAppService directly, through start intents, its binder and PingChecker, and listens
 * with Recorder callbacks registered on that binder. A Recorder logs each running state as an Int
 * and each finish as "end <type>", so a test compares its log with the sequence expected. A
 * replace from idle gives 5 then 0, a connect runs 1 then 2, and every end runs 3, 0, "end type".
 * Each end is also checked to leave no live child process and a closed interface descriptor. Only
 * the model test creates ConnectModel and checks how it maps the service's states.
 */
package com.supervip.vpn.connect

import android.content.Intent
import android.os.Binder
import android.os.DeadObjectException
import app.vpn.VpnCallback
import app.vpn.VpnServiceStub
import com.free.vpn.shoora.VpnAppService
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.model.ConnectModel.ConnectState.*
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog
import com.supervip.vpn.host.ShadowVpnServiceBuilder.establishCount
import com.supervip.vpn.host.ShadowVpnServiceBuilder.lastEstablished
import com.supervip.vpn.host.VpnHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vpn.sdk.core.ping.PingChecker
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The VPN service's rules: its state checks, the ways a connection ends, its broadcasts and ConnectModel's reading of them. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {

    /** Records the running states and, as "end <type>", each finished connection. */
    private open class Recorder : VpnCallback {
        /**
         * asBinder returns this same object on every call, so the service sees one binder per
         * recorder.
         */
        private val binder = Binder()
        /**
         * Copy-on-write lets the test read and compare the log while callbacks append to it.
         */
        val log = CopyOnWriteArrayList<Any>()
        override fun asBinder() = binder
        override fun onRunningStateChanged(state: Int) { log += state }
        override fun onTrafficLogUpdated(traffic: Traffic?, log: RealTimeTrafficLog?, period: Long, connectionStatus: Int) {}
        override fun onTrafficUpdated(traffic: Traffic?, proxy: Proxy?, period: Long) {}
        override fun onConnectionFinished(traffic: Traffic?, proxy: Proxy?, disconnectType: Int, period: Long) { log += "end $disconnectType" }
        override fun onHostLogged(host: String) {}
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own host, created on first use.
     */
    private val host by lazy { VpnHost().also { ShadowVpnService.setPrepareResult(null) } } // consent held

    private fun <T : Recorder> listen(recorder: T): T {
        // The bind action makes onBind return the stub on which callbacks are registered.
        val bind = Intent(host.app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
        (host.service.get().onBind(bind) as VpnServiceStub).register(recorder)
        return recorder
    }

    /**
     * Prefixes the action with the service's action name and pumps the host, so the intent is
     * handled before the test goes on.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        host.app.startService(Intent(host.app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_$action").apply(extras))
        host.pump()
    }

    /**
     * Starts a connection through PingChecker with one selected local proxy and waits until the
     * last logged state is 2.
     */
    private fun connect(recorder: Recorder) {
        PingChecker.connect(arrayListOf(Proxy("local", "127.0.0.1", 1080, true)), RealTimeTrafficLog(null, null, null, null, null))
        assertTrue("connected", host.waitFor { recorder.log.lastOrNull() == 2 })
    }

    /** The connection ended with this type, and its engine and interface are gone. */
    private fun assertEnded(recorder: Recorder, type: Int) {
        // The last three entries must be stopping (3), idle (0) and then the finish carrying the
        // given type.
        assertTrue("ended $type", host.waitFor { recorder.log.takeLast(3) == listOf(3, 0, "end $type") })
        assertTrue(host.waitFor { ProcessHandle.current().children().noneMatch { it.isAlive } })
        assertFalse(lastEstablished.descriptor.fileDescriptor.valid())
    }

    @Test
    fun intentsAreTakenOnlyInTheirStates() {
        val recorder = listen(Recorder())
        send("REPLACE_OTHER_VPN") // idle: another VPN is replaced
        // A replace from idle reports 5, then returns to 0.
        assertTrue(host.waitFor { recorder.log == listOf(5, 0) })
        connect(recorder)
        connect(recorder) // connected: a second connect and a replace are dropped
        send("REPLACE_OTHER_VPN")
        send("CHANGE_VPN_SETTINGS") {
            putStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS", arrayListOf(host.app.packageName))
        }
        // Waits for the interface rebuilt by the settings change with the app excluded; the count
        // is checked again after the end to show nothing later built another.
        assertTrue(host.waitFor { establishCount == 3 && host.app.packageName in lastEstablished.disallowedApplications })
        send("CHANGE_VPN_NOTIFICATION_SETTINGS") { putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", false) }
        // Disabling the notification removes the one already posted.
        assertTrue(host.waitFor { host.notification() == null })

        PingChecker.disconnect(1)
        assertEnded(recorder, 1)
        // Trace: replace gives 5, 0; connect gives 1, 2; the second connect and the replace add
        // nothing; the end gives 3, 0, "end 1".
        assertEquals(listOf(5, 0, 1, 2, 3, 0, "end 1"), recorder.log)
        assertEquals(3, establishCount)
    }

    @Test
    fun everyEndStopsWhatTheConnectStartedAndReportsItsType() {
        val recorder = listen(Recorder())
        send("CONNECT") // no proxy list: the start fails before it is under way
        // Even a start with no proxy list reports connecting (1) before it ends with type 3.
        assertTrue(host.waitFor { recorder.log == listOf(1, 3, 0, "end 3") })
        recorder.log.clear()
        DatagramSocket(InetSocketAddress("127.0.0.1", 5450)).use { // the local DNS server can't start
            PingChecker.connect(arrayListOf(Proxy("local", "127.0.0.1", 1080, true)), RealTimeTrafficLog(null, null, null, null, null))
            assertEnded(recorder, 3)
        }
        connect(recorder)
        // A revoke from the system ends the connection with type 4.
        host.service.get().onRevoke()
        assertEnded(recorder, 4)

        connect(recorder)
        lastEstablished.descriptor.close() // the interface is lost
        assertEnded(recorder, 33)

        connect(recorder)
        ProcessHandle.current().children().forEach { it.destroy() } // the engine exits
        assertEnded(recorder, 32)
    }

    @Test
    fun theModelReadsTheServiceStates() { // the only test here that creates ConnectModel
        val service = host.service.get() // before the model, which binds the service at once
        model
        // The model binds asynchronously; once Robolectric records the connection, a pump delivers
        // it.
        assertTrue(host.waitFor { shadowOf(host.app).boundServiceConnections.isNotEmpty() })
        host.pump()
        // A fresh period per call lets each broadcast be told apart from the ones before it.
        var mark = 0L
        // Pushes a state, then a traffic update carrying a new mark, waits until the model shows
        // that mark as its connect time, and returns the model's state at that moment.
        fun stateAfter(state: Int): ConnectModel.ConnectState {
            service.onRunningStateUpdate(state)
            // Broadcast after the state on the same thread: once it arrives, so has the state.
            service.updateTraffic(null, null, ++mark)
            assertTrue(host.waitFor { model.connectData.value?.connectTime == mark })
            return model.state
        }
        // 3 (stopping), 5 and 6 (replace results) leave the screen as it is; 4 (no interface) ends.
        assertEquals(
            listOf(Connecting, Connecting, Connected, Connected, Connected, Unconnected, Connected, Unconnected),
            listOf(1, 3, 2, 5, 6, 4, 2, 0).map(::stateAfter)
        )
    }

    @Test
    fun aDeadCallbackIsDroppedAndTheOthersStillHear() {
        var deadCalls = 0
        // A callback that throws DeadObjectException whenever a state arrives.
        listen(object : Recorder() {
            override fun onRunningStateChanged(state: Int) { deadCalls++; throw DeadObjectException() }
        })
        val live = listen(Recorder())
        // The dead callback is called for the first state only and then dropped, so deadCalls
        // stays 1 while the live one hears all three.
        listOf(1, 0, 1).forEach { host.service.get().onRunningStateUpdate(it) }
        assertTrue(host.waitFor { live.log == listOf(1, 0, 1) })
        assertEquals(1, deadCalls)
    }
}
