/*
 * Runs under Robolectric against the shared AppPreferences.INSTANCE and AppMemory store. Each test
 * feeds fixed input into one app call and checks the output. The input is either JSON parsed by
 * the app's Gson or ServerInfo rows built by server(). Cache entries are aged by writing their
 * millisecond timestamp keys straight into the store, so the tests depend on those key names.
 */
package com.supervip.vpn.servers

import app.data.memory.AppMemory
import app.info.ServerListResponse
import app.install.AppPreferences
import app.install.GsonProvider
import app.install.VpnRepository
import com.miderex.sdk.connection.model.AllServers2
import kotlinx.coroutines.runBlocking
import lib.data.remote.server.model.ServerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vpn.sdk.core.ping.PingChecker

/** The rules the server list rests on: city splitting, grouping, the list cache and the ping cache. */
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    private val prefs = AppPreferences.INSTANCE
    private fun memory() = AppMemory.companion.getInstance().preferences

    private fun parse(json: String) = GsonProvider.companion.getGson().fromJson(json, AllServers2::class.java)

    private fun server(id: Int, country: String, load: Int, vip: Boolean = false) =
        ServerInfo(id, null, country, "city$id", load, "127.0.0.1", 1081, vip, null)

    @Test
    fun eachCityIsSplitPerServerAndVipCitiesStayVip() {
        val all = parse("""{"servers":[{"cityName":"A","servers":[{"id":1},{"id":2}]},{"cityName":"B"}],
            "vipServers":[{"cityName":"C","isVip":false,"servers":[{"id":3},{"id":4}]}]}""")
        // City B, with no servers array, yields no entry.
        assertEquals(listOf("A" to 1, "A" to 2), all.servers!!.map { it.cityName to it.id })
        assertEquals(listOf(3, 4), all.vipServers!!.map { it.id })
        // Entries under vipServers come out VIP even where the JSON says false.
        assertTrue(all.vipServers!!.all { it.isVip })
    }

    @Test
    fun groupsByCountryInFirstOrderWithSignalFromLoadAndVipLocked() {
        val groups = ServerListResponse.groupsOf(listOf(server(1, "US", 39), server(2, "DE", 40), server(3, "US", 69), server(4, "DE", 70, vip = true)))
        assertEquals(listOf("US", "DE"), groups.map { it.name })
        // Loads 39, 69, 40, 70 give signals 3, 2, 2, 1, so 40 and 70 start the lower bands;
        // countries keep first-seen order.
        assertEquals(listOf(3, 2, 2, 1), groups.flatMap { g -> g.items.map { it.signal } })
        assertEquals(listOf(false, false, false, true), groups.flatMap { g -> g.items.map { it.isLocked } })
        assertEquals("city1", groups[0].items[0].name)
    }

    @Test
    fun serverListIsCachedForThirtyMinutes() = runBlocking {
        val repository = VpnRepository()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(prefs.isServersCacheExpired())
        assertEquals(listOf(1, 2, 3), repository.fetchServers(app)!!.servers!!.map { it.id })
        assertFalse(prefs.isServersCacheExpired())
        // Only the cache can now give 7.
        prefs.setAllServers(parse("""{"servers":[{"cityName":"A","servers":[{"id":7}]}]}"""))
        assertEquals(listOf(7), repository.fetchServers(app)!!.servers!!.map { it.id })
        // 29 minutes is inside the thirty-minute limit and 31 is outside it, so only the second
        // age triggers a new fetch of 1, 2, 3.
        memory().edit().putLong("cacheAllServersUpdateTime2", System.currentTimeMillis() - 29 * 60_000).commit()
        assertEquals(listOf(7), repository.fetchServers(app)!!.servers!!.map { it.id })
        memory().edit().putLong("cacheAllServersUpdateTime2", System.currentTimeMillis() - 31 * 60_000).commit()
        assertTrue(prefs.isServersCacheExpired())
        assertEquals(listOf(1, 2, 3), repository.fetchServers(app)!!.servers!!.map { it.id })
    }

    @Test
    fun pingResultIsKeptForTenMinutes() = runBlocking {
        val down = server(2, "US", 62)
        val key = "ping_127.0.0.1:1081"
        // -100 means nothing is recorded, or the record has gone stale.
        assertEquals(-100, prefs.getPingStatus(key))
        // The ping is expected to fail, giving -1, and the failure is stored too.
        assertEquals(-1, PingChecker.ping(down))
        assertEquals(-1, prefs.getPingStatus(key))
        prefs.recordPing(key, 42)
        assertEquals(42, PingChecker.ping(down))
        // Eleven minutes passes the ten-minute limit, so the record reads -100 and the next ping
        // runs again.
        memory().edit().putLong(key + "LastPingTime", System.currentTimeMillis() - 11 * 60_000).commit()
        assertEquals(-100, prefs.getPingStatus(key))
        assertEquals(-1, PingChecker.ping(down))
    }
}
