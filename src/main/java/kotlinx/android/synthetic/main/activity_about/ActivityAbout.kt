/*
 * Finds the about screen's views by id on an Activity through extension properties. Every read
 * calls findViewById again, so nothing is cached. The properties work only while this layout is
 * the Activity's content.
 */
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.supervip.vpn.storm.R

/* Views of layout activity_about, looked up on an Activity showing it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val Activity.tvPrivacy: TextView get() = findViewById(R.id.tvPrivacy)
/**
 * The view with this id must be an ImageView, or the read fails with ClassCastException.
 */
val Activity.viewDeveloper: ImageView get() = findViewById(R.id.viewDeveloper)
val Activity.tvVersion: TextView get() = findViewById(R.id.tvVersion)
val Activity.sdkVersion: TextView get() = findViewById(R.id.sdkVersion)
val Activity.debugLayout: LinearLayout get() = findViewById(R.id.debugLayout)
val Activity.btnReport: Button get() = findViewById(R.id.btnReport)
/**
 * Repeated reads search the view tree each time, so a method using a view often can keep it in a
 * local.
 */
val Activity.btnGetInfo: Button get() = findViewById(R.id.btnGetInfo)
val Activity.btnCrash: Button get() = findViewById(R.id.btnCrash)
val Activity.btnAd: Button get() = findViewById(R.id.btnAd)
val Activity.textDebug: TextView get() = findViewById(R.id.textDebug)
