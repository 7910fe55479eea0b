/*
 * Calls the log builders, the parcel, the referrer parser and the json adapters directly, checking
 * exact report keys and values. The two report builders send only when every slot is filled, and
 * only under the session current when they started. SessionManager is a shared singleton, so each
 * test starts a fresh session first.
 */
package com.supervip.vpn.calls

import android.os.Parcel
import android.util.JsonReader
import app.install.InstallReferrerRepository
import app.network.log.ConnectionOverviewLog
import app.network.log.DisconnectBuilder
import app.network.log.SessionManager
import app.network.log.TrafficLogBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.miderex.core.model.RealTimeTrafficLog
import json.adapters.BooleanValueAdapter
import json.adapters.DoubleValueAdapter
import json.adapters.IntValueAdapter
import json.adapters.ListValueAdapter
import json.adapters.LongValueAdapter
import json.adapters.MapValueAdapter
import json.adapters.StringValueAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

/** The reports, the traffic log, referrer parsing and the json adapters, called directly. */
@RunWith(RobolectricTestRunner::class)
class CallsReportsTest {

    private val sessions = SessionManager.INSTANCE
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    @Test
    fun overviewReportsOnlyWithAllTenSlotsUnderItsSession() {
        val sent = mutableListOf<String>()
        // Fills all ten slots in one chain; it is reused for both the full report and the stale
        // one.
        fun fill(log: ConnectionOverviewLog) = log.startConnection().recordAttempt(2).recordVersion(7).recordCode(0)
            .recordProxy(true).recordElapsed().logRetry().recordSuccess(true).recordDuration(90).recordNetwork(1)
        sessions.startSession()
        // A session id is 16 lowercase hex characters.
        assertTrue(sessions.sessionId.matches(Regex("[0-9a-f]{16}")))
        fill(ConnectionOverviewLog { sent += it }).finish()
        val report = json(sent.single())
        // The keys come in this fixed order, with the session id first under u.
        assertEquals(listOf("u", "a", "v", "c", "p", "t", "r", "s", "d", "n"), report.keySet().toList())
        assertEquals(sessions.sessionId, report["u"].asString)
        // Values as sent: attempt 2, proxy true as 0, one logRetry as r 1, success 1, duration 90.
        assertEquals(listOf(2, 0, 1, 1, 90), listOf("a", "p", "r", "s", "d").map { report[it].asInt })
        // a missing slot: no report, and the log stops recording
        val partial = ConnectionOverviewLog { sent += it }.startConnection().recordAttempt(1).finish()
        assertFalse(partial.isValid)
        // started under an older session: everything after the new session is skipped
        val stale = ConnectionOverviewLog { sent += it }.startConnection()
        sessions.startSession()
        // stale began before the new session, so even fully filled it sends nothing; only the
        // first report is in sent.
        fill(stale).finish()
        assertEquals(1, sent.size)
    }

    @Test
    fun disconnectReportsOnlyWithElevenKeysUnderItsSession() {
        val sent = mutableListOf<String>()
        // This chain lacks recordRtt, so a report needs it added.
        fun fill(b: DisconnectBuilder) = b.recordStart().recordAttempt(1).recordCode(3).recordTotalTime(null)
            .recordDuration().recordSuccess(1).recordVersion(7).recordProxy(false).recordMeanTime(40L).recordMinRtt(null)
        sessions.startSession()
        val missingRtt = fill(DisconnectBuilder { sent += it }).finish()
        assertFalse(missingRtt.isValid)
        assertTrue(sent.isEmpty())
        fill(DisconnectBuilder { sent += it }).recordRtt(12L).finish()
        val report = json(sent.single())
        assertEquals(listOf("u", "a", "c", "tt", "d", "s", "v", "p", "mt", "mr", "rt"), report.keySet().toList())
        assertEquals(sessions.sessionId, report["u"].asString)
        // Null total time and null min RTT are sent as -1; proxy false is sent as 1.
        assertEquals(listOf(-1, 1, 40, -1, 12), listOf("tt", "p", "mt", "mr", "rt").map { report[it].asInt })
        val stale = fill(DisconnectBuilder { sent += it })
        sessions.startSession()
        // Finishing a builder filled under the previous session sends nothing.
        stale.recordRtt(12L).finish()
        assertEquals(1, sent.size)
    }

    @Test
    fun trafficLogBuildsWhatTheServiceIsHanded() {
        sessions.startSession()
        var ended = 0
        val log = TrafficLogBuilder { ended++ }.setUploadBytes(10).setDownloadBytes(20).setDuration(3)
            .setSuccess(true).apply { attachSession() }.build()
        assertEquals(1, ended)
        // the service gets it as a Parcelable extra of the connect intent
        val parcel = Parcel.obtain().apply { log.writeToParcel(this, 0); setDataPosition(0) }
        val got = RealTimeTrafficLog.CREATOR.createFromParcel(parcel)
        // Success true arrives as 0, and host carries the session id.
        assertEquals(listOf(10, 20, 3, 0, sessions.sessionId),
            listOf(got.uploadBytes, got.downloadBytes, got.duration, got.success, got.host))
        // Without attachSession, host stays null.
        assertNull(TrafficLogBuilder { }.setSuccess(false).build().host)
    }

    @Test
    fun referrerKeepsOnlyWholePairs() {
        val repo = InstallReferrerRepository.companion.instance
        assertEquals(hashMapOf("utm_source" to "ads", "gclid" to "b%202"),
            repo.parseReferrer("utm_source=ads&gclid=a1&&=x&y=&z=1=2&gclid=b%202"))
        assertTrue(repo.parseReferrer(null).isEmpty())
    }

    @Test
    fun jsonAdaptersReadTheirKinds() {
        // Each adapter reads the next array element in turn; the final null is left for
        // MapValueAdapter.
        val reader = JsonReader(StringReader("""[7, "8", 8000000000, 1.5, true, [1, 2.5, "x", null], {"a": {"b": false}}, null]"""))
        reader.beginArray()
        val adapters = listOf(StringValueAdapter.INSTANCE, IntValueAdapter.INSTANCE, LongValueAdapter.INSTANCE,
            DoubleValueAdapter.INSTANCE, BooleanValueAdapter.INSTANCE, ListValueAdapter.INSTANCE, MapValueAdapter.INSTANCE)
        // Adapters convert across kinds: the number 7 reads as the string "7" and the string "8"
        // as Int 8; numbers in the list become Long or Double, and null stays null.
        assertEquals(listOf("7", 8, 8000000000L, 1.5, true, listOf(1L, 2.5, "x", null), mapOf("a" to mapOf("b" to false))),
            adapters.map { it.read(reader) })
        assertNull(MapValueAdapter.INSTANCE.read(reader))
        reader.endArray()
    }
}
