/*
 * Finds the server selection screen's views by id on an Activity through extension properties.
 * Each read searches the view tree anew.
 */
package kotlinx.android.synthetic.main.activity_server_select

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.supervip.vpn.storm.R

/* Views of layout activity_server_select, looked up on an Activity showing it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val Activity.layoutAutoConnect: LinearLayout get() = findViewById(R.id.layoutAutoConnect)
val Activity.btnAutoConnect: TextView get() = findViewById(R.id.btnAutoConnect)
/**
 * Another package declares a recyclerView extension with the same id; the import decides which one
 * a caller gets, and both find the same view.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
/**
 * Must be a FrameLayout in the layout, or reading it throws ClassCastException.
 */
val Activity.bannerAdLayout: FrameLayout get() = findViewById(R.id.bannerAdLayout)
