/*
 * Finds the privacy screen's WebView and its progress view by id on an Activity; each read
 * searches again.
 */
package kotlinx.android.synthetic.main.activity_privacy

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.supervip.vpn.storm.R

/* Views of layout activity_privacy, looked up on an Activity showing it (stands in for the removed
 * kotlin-android-extensions synthetic properties). */

val Activity.wbPrivacy: WebView get() = findViewById(R.id.wbPrivacy)
/**
 * Typed as plain View, so it accepts any widget but offers only View methods without a cast.
 */
val Activity.lyWebProgress: View get() = findViewById(R.id.lyWebProgress)
