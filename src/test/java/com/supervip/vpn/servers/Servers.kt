/*
 * Helpers that read a RecyclerView's currently attached rows and their TextViews by view id.
 */
package com.supervip.vpn.servers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.supervip.vpn.host.Screens

/** Ways to look at the screens the server tests open. */
object Servers {

    /** The rows the list shows, header and server rows in order, laid out in its window as the screen does. */
    fun rows(list: RecyclerView): List<View> {
        Screens.layout(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Gives an empty string when the view or its text is missing.
     */
    fun text(row: View, id: Int): String = row.findViewById<TextView>(id)?.text?.toString() ?: ""

    /**
     * Throws if no attached row has that name; with duplicates the first one wins.
     */
    fun row(list: RecyclerView, name: String): View = rows(list).first { text(it, com.supervip.vpn.storm.R.id.textServerName) == name }
}
