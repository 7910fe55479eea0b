/*
 * Finds the link report screen's views by id on an Activity through extension properties. Every
 * access performs a fresh findViewById, so reads before the layout is set find nothing.
 */
package kotlinx.android.synthetic.main.activity_link_report

import android.app.Activity
import android.widget.TextView
import com.free.vpn.shoora.main.widget.RateStarView
import com.supervip.vpn.storm.R

/* Views of layout activity_link_report, looked up on an Activity showing it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val Activity.textData: TextView get() = findViewById(R.id.textData)
val Activity.textDuration: TextView get() = findViewById(R.id.textDuration)
/**
 * The view must be a RateStarView or a subclass, or the cast fails.
 */
val Activity.rateStarView: RateStarView get() = findViewById(R.id.rateStarView)
val Activity.btnRateUs: TextView get() = findViewById(R.id.btnRateUs)
val Activity.btnFeedback: TextView get() = findViewById(R.id.btnFeedback)
