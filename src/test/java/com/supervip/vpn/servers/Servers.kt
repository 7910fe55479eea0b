package com.supervip.vpn.servers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Ways to look at the screens the server tests open. */
object Servers {

    /** The rows the list shows, header and server rows in order, laid out on a tall screen. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id)?.text?.toString() ?: ""

    fun row(list: RecyclerView, name: String): View = rows(list).first { text(it, com.supervip.vpn.storm.R.id.textServerName) == name }
}
