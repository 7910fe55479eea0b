package com.supervip.vpn.servers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.install.AppPreferences
import app.install.GsonProvider
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.ServerSelectActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.miderex.sdk.connection.model.AllServers2
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.servers.Servers.rows
import com.supervip.vpn.servers.Servers.text
import com.supervip.vpn.storm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Auto connect, over a fresh cached list: the free server with the lightest load, never VIP. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AutoConnectTest {

    @Test
    fun autoConnectPicksLightestFreeServer() {
        val host = VpnHost()
        // Builds the JSON for one city holding a single server, e.g. city("Madrid", "Spain", 22,
        // 30) gives id 22 with load 30.
        fun city(name: String, country: String, id: Int, load: Int) =
            """{"cityName":"$name","countryName":"$country","servers":[{"id":$id,"host":"127.0.0.1","port":1081,"load":$load}]}"""
        val cached = """{"servers":[${city("Paris", "France", 21, 50)},${city("Madrid", "Spain", 22, 30)}],
            "vipServers":[${city("Seoul", "Korea", 23, 10)}]}"""
        // Parsed with the app's own Gson and stored before home is built, so the list screen reads
        // this cache.
        AppPreferences.INSTANCE.setAllServers(GsonProvider.companion.getGson().fromJson(cached, AllServers2::class.java))
        try {
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            home.findViewById<View>(R.id.serverView).performClick()
            // Builds the server screen from the exact intent home started, so its extras carry
            // over.
            val screen = Robolectric.buildActivity(ServerSelectActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
            // The auto connect layout becomes visible once the list is ready.
            assertTrue(host.waitFor(screen) { screen.findViewById<View>(R.id.layoutAutoConnect).visibility == View.VISIBLE })
            // Each server row reads name-id; rows without a server name are dropped.
            assertEquals(listOf("Paris-21", "Madrid-22", "Seoul-23"), rows(list).map { text(it, R.id.textServerName) }.filter { it.isNotEmpty() })

            screen.findViewById<View>(R.id.btnAutoConnect).performClick()
            assertTrue(screen.isFinishing)
            // Waits on home because the connection goes on there after the server screen finishes.
            assertTrue("connected", host.waitFor(home) { ConnectModel.getInstance().state.isConnected() })
            // The proxy name is country then city, here the lighter free server.
            assertEquals("Spain Madrid", host.service.get().getProxyName())
            assertEquals(22, ConnectModel.getInstance().currentServer?.id)
        } finally {
            host.shutdown()
        }
    }
}
