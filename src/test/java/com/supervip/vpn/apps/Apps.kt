/*
 * Shared test fixtures: a fixed set of installed apps and a lookup of child views by their text.
 */
package com.supervip.vpn.apps

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Seven launchable apps (package to label), two of them browsers. */
val APPS = linkedMapOf(
    "com.example.maps" to "Maps", "org.mozilla.firefox" to "Firefox", "com.example.bank" to "Bank",
    "com.android.chrome" to "Chrome", "com.example.zoom" to "Zoom", "com.example.notes" to "Notes",
    "com.example.camera" to "Camera",
)

/** Installs APPS in the host's package manager, each with a launcher activity. */
fun installApps() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    for ((pkg, label) in APPS) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // nonLocalizedLabel gives each app its label without resources.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter makes each app show up in launcher-intent queries, as a real
        // launchable app would.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/** The rows of a list or row layout, by the text of their TextView [textId]. */
fun ViewGroup.rows(textId: Int): Map<String, View> =
    (0 until childCount).map { getChildAt(it) }.mapNotNull { v -> v.findViewById<TextView>(textId)?.let { it.text.toString() to v } }
        .toMap(LinkedHashMap())
