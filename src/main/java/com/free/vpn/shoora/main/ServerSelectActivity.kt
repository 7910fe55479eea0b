/*
 * Shows the server list, lets the user pick a server or auto-connect, and measures each server's
 * delay in the background. Once initModels observes non-null server data, setServerList flattens
 * the groups into header and server rows for ServerAdapter, then starts one ping coroutine per
 * server id not already in pingingServerIds. Each result is pushed back into the adapter row by
 * row. Picking a server or auto-connect hands the choice to the shared ConnectModel and closes the
 * screen; a banner ad is shown at the bottom and destroyed with the activity.
 */
package com.free.vpn.shoora.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.adapter.ServerAdapter
import com.free.vpn.shoora.main.adapter.ServerAdapter.ServerItem
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.storm.R
import kotlinx.android.synthetic.main.activity_server_select.*
import kotlinx.coroutines.launch
import ads.config.AdManager
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import app.info.ServerListResponse
import vpn.sdk.core.ping.PingChecker
import lib.data.remote.server.model.ServerInfo

class ServerSelectActivity : BaseActivity(R.layout.activity_server_select) {

    lateinit var adView: AdView
    /**
     * Shared connection model that supplies the current server, connection state and server list,
     * and receives the connect requests.
     */
    val connectModel = ConnectModel.getInstance()
    /**
     * Server ids with a ping coroutine still running, so a list refresh does not start a second
     * ping for the same id.
     */
    val pingingServerIds=LinkedHashSet<Int>()
    private val adapter:ServerAdapter by simpleLazy {
         ServerAdapter(this)
    };


    override fun initViews() {
        setActionBar(R.string.servers)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        //hide auto connect layout until the server list is loaded
        layoutAutoConnect.visibility= View.GONE
        layoutAutoConnect.setOnClickListener(NoOpClickListener);
        btnAutoConnect.setOnClickListener {
            // The false argument goes to ConnectModel.autoConnect as given; the screen finishes
            // right after, so the connect continues without it.
            connectModel.autoConnect(false)
            AnalyticsEvents.logEvent("server_auto_connect", "server_list")
            finish()
        }
        //on item click listener
        adapter.setServerSelect {
            // Only rows whose payload is a ServerInfo start a connect; any other payload is
            // ignored.
            if (it is ServerInfo) {
                doServerConnect(it)
            }
        }
        adView = AdView(
            this,
            AdManager.instance.connectPlacementId(),
            AdSize.BANNER_HEIGHT_50
        )
        bannerAdLayout.addView(adView)
        adView.loadAd()
    }

    private fun doServerConnect(server: ServerInfo) {
        info("doServerConnect: ${server.id}")
        connectModel.connectServer(server)
        AnalyticsEvents.logEvent(
            "server_item_click",
            "free_server",
            params = arrayOf(
                "server_country" to (server.country ?: ""),
                "server_city" to (server.city ?: "")
            )
        )
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView.destroy()
        // Only while the state reports connected, the placement name is passed to checkPlacementId
        // and the connect ad is requested before the user is back on the previous screen.
        if (connectModel.state.isConnected()) {
            AdManager.instance.checkPlacementId("in_back_home_interstitial")
            AdManager.instance.loadConnectAd()
        }

    }

    override fun onResume() {
        super.onResume()
        AnalyticsEvents.logScreen("server_list")
    }

    private fun setServerList(list: List<ServerListResponse.ServerGroup>) {
        log("setServerList: ${list.size}")
        // With no current server the id is -1, so no row is marked selected unless a server really
        // has id -1.
        val currentId = connectModel.currentServer?.id ?: -1
        val items = mutableListOf<ServerItem>()
        for (group in list) {
            // Each group adds a header row first, followed by its servers, giving one flat list in
            // group order.
            items.add(ServerItem(isGroup = true, name = group.name))
            for (item in group.items) {
                val server = item.server
                val serverId=server.id
                items.add(
                    ServerItem(
                        isGroup = false,
                        signal = item.signal,
                        name = item.name+"-$serverId",
                        iconRes = item.iconRes,
                        isPro = item.isLocked,
                        isSelected = currentId == serverId,
                        data  = server
                    )
                )
                //get server delay
                if(!pingingServerIds.contains(serverId)) {
                    // The id leaves pingingServerIds when its job ends, so a later list refresh
                    // pings that server again.
                    log("get delay: $serverId")
                    lifecycleScope.launch {
                        // Delay stays 0 when the ping throws, and a negative ping result is also
                        // turned into 0, so the adapter never gets a negative delay.
                        var delay=0;
                        try {
                            delay = PingChecker.ping(server)
                            if(delay<0){
                                warn("ping fail: $serverId, error=$delay")
                                delay=0;
                            }

                        }catch (throwable:Throwable){
                            log("ping error",throwable,false)
                        }
                        log("delay: $delay id:$serverId")
                        // Runs even after a failure, so every started ping updates its row once.
                        adapter.updateItemDelay(server,delay)
                        pingingServerIds.remove(serverId)
                    }
                    pingingServerIds.add(serverId)
                }
            }
        }
        // Rows are set right away with no delays; delays arrive later through updateItemDelay as
        // each ping ends.
        adapter.setData(items)
    }

    override fun initModels() {
        // The list stays hidden behind the progress bar until the first non-null value; every
        // later value rebuilds the rows.
        connectModel.serverData.observe(this) {
            if (it != null) {
                progressBar.visibility = View.GONE
                layoutAutoConnect.visibility= View.VISIBLE
                setServerList(it)
            }
        }
        // Called after the observer is registered, so the loaded list reaches setServerList
        // through serverData.
        connectModel.loadServers()

    }

    //consumes clicks on the auto connect layout
    private object NoOpClickListener:View.OnClickListener{
        override fun onClick(v: View) {
        }
    }
}
