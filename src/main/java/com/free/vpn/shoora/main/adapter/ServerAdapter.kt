/*
 * RecyclerView adapter for a flat list of ServerItem rows, choosing the group or server layout
 * from isGroup. Ping results arrive through updateItemDelay and are stored by server id outside
 * the item list, so they survive setData. Only the matching rows are rebound, and onBindViewHolder
 * reads the stored value back into a millisecond label.
 */
package com.free.vpn.shoora.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.supervip.vpn.storm.R
import lib.data.remote.server.model.ServerInfo

/**
 * Server list: group header rows and server rows (signal, icon, name, pro lock, ping, selected
 * mark).
 */
class ServerAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced by reference in setData; the adapter never adds or removes rows itself.
     */
    private var items: MutableList<ServerItem> = mutableListOf()

    /**
     * Last ping per server id, kept across setData. 0 means the ping failed.
     */
    private val delays = HashMap<Int, Int>()
    /**
     * The callback from setServerSelect; until one is set, taps on server rows do nothing.
     */
    private var serverSelect: ((Any?) -> Unit)? = null

    fun setData(data: MutableList<ServerItem>) {
        items = data
        notifyDataSetChanged()
    }

    /**
     * The click gets the tapped server row's data; header rows are not clickable.
     */
    fun setServerSelect(select: (Any?) -> Unit) {
        serverSelect = select
    }

    /**
     * Shows the delay on every row whose data is this server (matched by id).
     */
    fun updateItemDelay(server: ServerInfo, delay: Int) {
        // Stored even when no current row matches, so a later setData still shows the value.
        delays[server.id] = delay
        // notifyItemChanged rebinds just the matching positions rather than the whole list.
        items.forEachIndexed { index, item ->
            if ((item.data as? ServerInfo)?.id == server.id) notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position].isGroup) TYPE_GROUP else TYPE_SERVER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == TYPE_GROUP) {
            GroupHolder(inflater.inflate(R.layout.item_server_group, parent, false))
        } else {
            ServerHolder(inflater.inflate(R.layout.item_server, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is GroupHolder -> holder.textGroupName.text = item.name
            is ServerHolder -> {
                // signal is applied as the drawable's level, which picks the picture in a
                // level-based drawable.
                holder.imageSignal.setImageLevel(item.signal)
                // Cleared first because holders are recycled; otherwise a row with iconRes 0 would
                // keep the previous row's icon.
                holder.imageServerIcon.setImageDrawable(null)
                if (item.iconRes != 0) holder.imageServerIcon.setImageResource(item.iconRes)
                holder.textServerName.text = item.name
                holder.imageLock.visibility = if (item.isPro) View.VISIBLE else View.GONE
                // Rows whose data is not a ServerInfo have no id, so they never show a delay.
                val id = (item.data as? ServerInfo)?.id
                // A server with no recorded ping shows an empty label. A recorded 0 still goes
                // through the format string and shows as a number.
                val delay = if (id == null) null else delays[id]
                holder.textDelay.text = if (delay == null) "" else context.getString(R.string.w_delay_ms, delay)
                // Selecting the row also selects its children, so the mark follows.
                holder.itemView.isSelected = item.isSelected
                // A locked (VIP) server can't be picked.
                holder.itemView.setOnClickListener { if (!item.isPro) serverSelect?.invoke(item.data) }
            }
        }
    }

    class GroupHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textGroupName: TextView = view.findViewById(R.id.textGroupName)
    }

    class ServerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageSignal: ImageView = view.findViewById(R.id.imageSignal)
        val imageServerIcon: ImageView = view.findViewById(R.id.imageServerIcon)
        val textServerName: TextView = view.findViewById(R.id.textServerName)
        val imageLock: ImageView = view.findViewById(R.id.imageLock)
        val textDelay: TextView = view.findViewById(R.id.textDelay)
    }

    /**
     * A header row when isGroup (only name is used), else a server row whose data is the server.
     */
    class ServerItem(
        val isGroup: Boolean = false,
        val name: String? = null,
        val signal: Int = 0,
        val iconRes: Int = 0,
        val isPro: Boolean = false,
        val isSelected: Boolean = false,
        val data: Any? = null,
    )

    /**
     * View type ids; the values only need to differ from each other.
     */
    private companion object {
        const val TYPE_GROUP = 0
        const val TYPE_SERVER = 1
    }
}
