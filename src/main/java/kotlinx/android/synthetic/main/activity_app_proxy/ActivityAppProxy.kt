/*
 * Finds the per-app proxy screen's views by id on an Activity through extension properties. Each
 * read searches the view tree anew, so the layout must already be set as content.
 */
package kotlinx.android.synthetic.main.activity_app_proxy

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.shoora.main.widget.AlphabetIndexBar
import com.supervip.vpn.storm.R

/* Views of layout activity_app_proxy, looked up on an Activity showing it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
/**
 * The custom AlphabetIndexBar type is cast directly, so the layout must declare exactly that
 * widget or a subclass.
 */
val Activity.indexBar: AlphabetIndexBar get() = findViewById(R.id.indexBar)
val Activity.layoutBottom: LinearLayout get() = findViewById(R.id.layoutBottom)
val Activity.layoutSelectAll: LinearLayout get() = findViewById(R.id.layoutSelectAll)
val Activity.imageSelectAll: ImageView get() = findViewById(R.id.imageSelectAll)
val Activity.btnSave: TextView get() = findViewById(R.id.btnSave)
/**
 * Read again on each access, so it returns the view present in the layout at that moment.
 */
val Activity.layoutLoading: FrameLayout get() = findViewById(R.id.layoutLoading)
