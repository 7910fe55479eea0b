/*
 * Finds views of layout activity_main by id through extension properties on a View, not an
 * Activity. View.findViewById searches the view and its descendants, so the root inflated from the
 * layout, or any ancestor holding it, can be the receiver. Nothing is cached; each read walks the
 * tree.
 */
package kotlinx.android.synthetic.main.activity_main.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.shoora.main.widget.ConnectStateView
import com.free.vpn.shoora.main.widget.ServerSelectView
import com.supervip.vpn.storm.R

/* Views of layout activity_main, looked up on a View holding it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val View.holderCircle: View get() = findViewById(R.id.holderCircle)
val View.textConnectTime: TextView get() = findViewById(R.id.textConnectTime)
val View.viewDivider: View get() = findViewById(R.id.viewDivider)
val View.layoutSpeed: LinearLayout get() = findViewById(R.id.layoutSpeed)
val View.layoutConnectButton: LinearLayout get() = findViewById(R.id.layoutConnectButton)
val View.layoutFix: LinearLayout get() = findViewById(R.id.layoutFix)
val View.layoutTest: LinearLayout get() = findViewById(R.id.layoutTest)
val View.btnStop: TextView get() = findViewById(R.id.btnStop)
val View.appListView: RecyclerView get() = findViewById(R.id.appListView)
/**
 * ConnectStateView and ServerSelectView are custom types; the views with these ids must be those
 * classes or subclasses.
 */
val View.connectStateView: ConnectStateView get() = findViewById(R.id.connectStateView)
val View.textConnecting: TextView get() = findViewById(R.id.textConnecting)
/**
 * Receivers outside the inflated tree, such as a sibling of the root, won't find this id.
 */
val View.serverView: ServerSelectView get() = findViewById(R.id.serverView)
