/*
 * Finds the settings screen's views by id on an Activity; every read searches the content again.
 */
package kotlinx.android.synthetic.main.activity_setting

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.supervip.vpn.storm.R

/* Views of layout activity_setting, looked up on an Activity showing it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val Activity.btnProxy: TextView get() = findViewById(R.id.btnProxy)
val Activity.imageNotificationSwitch: ImageView get() = findViewById(R.id.imageNotificationSwitch)
/**
 * A btnFeedback extension exists in another package for the same id; the import chooses which one
 * is used.
 */
val Activity.btnFeedback: TextView get() = findViewById(R.id.btnFeedback)
val Activity.btnAboutUs: TextView get() = findViewById(R.id.btnAboutUs)
val Activity.nativeAdLayout: FrameLayout get() = findViewById(R.id.nativeAdLayout)
