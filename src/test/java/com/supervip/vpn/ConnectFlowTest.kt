package com.supervip.vpn

import android.view.View
import android.widget.TextView
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.host.VpnHost
import com.supervip.vpn.storm.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {

    @Test
    fun connectThenStop() {
        val host = VpnHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.pump(main)
        main.findViewById<View>(R.id.btnConnect).performClick()
        val model = ConnectModel.getInstance()
        assertTrue("connected", host.waitFor(main) { model.state.isConnected() })
        host.countTraffic(3000, 9000)
        assertTrue("speed", host.waitFor(main) { (model.connectData.value?.downloadSpeed ?: 0) > 0 })
        println("speeds: " + main.findViewById<TextView>(R.id.textUploadSpeed).text + " / " + main.findViewById<TextView>(R.id.textDownloadSpeed).text)
        host.shutdown()
    }
}
