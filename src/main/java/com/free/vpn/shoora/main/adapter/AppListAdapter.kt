/*
 * RecyclerView adapter for a grid whose position 0 is an optional head view; every later position
 * maps to items shifted by headCount. When attached to a GridLayoutManager it makes the head span
 * the full width. The head holder is never bound because its view arrives ready-made. Each app
 * cell passes its item's data to the click callback.
 */
package com.free.vpn.shoora.main.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.supervip.vpn.storm.R

/**
 * Home app grid: the head view (if set) as the first row, spanning every column of a
 * GridLayoutManager, then one cell (icon + name) per app.
 */
class AppListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held by reference; setData neither copies the list nor notifies.
     */
    private var items: List<AppItem> = emptyList()
    private var headView: View? = null
    private var itemClick: ((Any?) -> Unit)? = null

    /**
     * Either 0 or 1; every position after the head is shifted back by this to index items.
     */
    private val headCount: Int
        get() = if (headView == null) 0 else 1

    /**
     * Replaces the apps; the caller notifies the adapter.
     */
    fun setData(data: List<AppItem>) {
        items = data
    }

    fun setHeadView(view: View) {
        headView = view
        notifyDataSetChanged()
    }

    /**
     * The click gets the tapped item's data.
     */
    fun setItemClick(click: (Any?) -> Unit) {
        itemClick = click
    }

    /**
     * For example, a head plus 10 apps gives 11 positions: 0 is the head and 1..10 map to items
     * 0..9.
     */
    override fun getItemCount(): Int = headCount + items.size

    override fun getItemViewType(position: Int): Int = if (position < headCount) TYPE_HEAD else TYPE_APP

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The layout manager is set before the adapter, so the head row can span the whole grid.
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        // The lookup is replaced outright, so any lookup set earlier on the same manager is lost.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (getItemViewType(position) == TYPE_HEAD) manager.spanCount else 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val head = headView
        if (viewType == TYPE_HEAD && head != null) {
            (head.parent as? ViewGroup)?.removeView(head)
            // The head fills the row width and keeps its own height.
            head.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(head) {}
        }
        return AppHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A head holder shows a view its owner already set up, so there is nothing to bind.
        if (holder !is AppHolder) return
        val item = items[position - headCount]
        holder.textName.text = item.name
        holder.imageIcon.setImageDrawable(item.icon ?: context.packageManager.defaultActivityIcon)
        // The listener captures this item, so a recycled holder reports whichever item it was last
        // bound to.
        holder.itemView.setOnClickListener { itemClick?.invoke(item.data) }
    }

    class AppHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageIcon: ImageView = view.findViewById(R.id.imageIcon)
        val textName: TextView = view.findViewById(R.id.textName)
    }

    class AppItem(val name: String, val icon: Drawable?, val data: Any?) {
        /**
         * Lower-cased name, so the grid sorts A-Z whatever the case.
         */
        val sortKey: String
            get() = name.lowercase()
    }

    private companion object {
        const val TYPE_HEAD = 0
        const val TYPE_APP = 1
    }
}
