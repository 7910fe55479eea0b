/*
 * Gathers lines about a package and the device into a list and joins them with newlines into
 * report, which each call replaces.
 */
package app.info

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a readable report about one installed package and the device, for the about page.
 */
class AppInfoCollector {

    /**
     * The last collected report; empty until collectAppInfo runs.
     */
    var report: String = ""
        private set

    fun collectAppInfo(packageName: String, context: Context) {
        val lines = mutableListOf("package: $packageName")
        try {
            val info = context.packageManager.getPackageInfo(packageName, 0)
            // Locale.US keeps the digits fixed; times are epoch milliseconds shown in the device's
            // default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            @Suppress("DEPRECATION")
            lines += "version: ${info.versionName} (${info.versionCode})"
            lines += "installed: ${format.format(Date(info.firstInstallTime))}"
            lines += "updated: ${format.format(Date(info.lastUpdateTime))}"
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package still gets the sdk and device lines below.
            lines += "not installed"
        }
        lines += "sdk: ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"
        lines += "device: ${Build.MANUFACTURER} ${Build.MODEL}"
        report = lines.joinToString("\n")
    }
}
