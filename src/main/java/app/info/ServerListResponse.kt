/*
 * Groups ServerInfo entries by country into the items the server screen shows, each with a
 * load-based signal, a city name, the shared flag and a lock.
 */
package app.info

import com.supervip.vpn.storm.R
import lib.data.remote.server.model.ServerInfo

/**
 * The server list as the server screen shows it: one group per country, each with its servers.
 */
object ServerListResponse {

    class ServerGroup(val name: String, val items: List<Item>)

    /**
     * signal runs from 1 (busy) to 3 (light load); VIP servers are locked.
     */
    class Item(val server: ServerInfo, val signal: Int, val name: String, val iconRes: Int, val isLocked: Boolean)

    /** The list carries no flags: every server shows the same placeholder. */
    fun getFlag(server: ServerInfo): Int = R.drawable.ic_flag

    /**
     * Groups keep the order in which their country first appears. A load below 40 gives signal 3,
     * below 70 signal 2, otherwise 1.
     */
    fun groupsOf(servers: List<ServerInfo>): List<ServerGroup> =
        servers.groupBy { it.country ?: "" }.map { (country, list) ->
            ServerGroup(country, list.map {
                // E.g. load 39 gives 3, 40 and 69 give 2, and 70 and up give 1.
                val signal = if (it.load < 40) 3 else if (it.load < 70) 2 else 1
                // A missing city shows as an empty name; groupBy puts a missing country under ""
                // too.
                Item(it, signal, it.city ?: "", getFlag(it), it.isVip)
            })
        }
}
