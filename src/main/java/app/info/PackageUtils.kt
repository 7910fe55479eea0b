/*
 * Scans installed packages into AppInfo entries, keeps a most-recent-first list of package names
 * in AppPref as a JSON array string, and builds a short recommended app list. loadPackageInfos
 * runs on the IO dispatcher and reads package.txt from the previous scan, so packages already
 * known skip the launch-intent check. It then rewrites that file with the current result.
 * recommendList filters the scanned apps against AppPref.noProxyAppSet and orders them as recent
 * apps, then browsers, then the rest. addRecentApp is a read-modify-write through getRecentApps
 * and setRecentApps.
 */
package app.info

import android.content.Context
import android.graphics.drawable.Drawable
import app.pref.AppPref
import lib.vpn.core.common.click.DelayUtils
import core.vpn.kit.library.support.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File

internal object PackageUtils : Logger {

    override val TAG: String
        get() = "package-utils"

    /**
     * The order here matters: matchApps returns matches in this list's order, so recommended
     * browsers appear in this order.
     */
    val browserPackages = listOf(
        "com.android.chrome",
        "com.UCMobile.intl",
        "com.ucturbo",
        "org.mozilla.firefox",
        "com.opera.browser",
        "com.microsoft.emmx",
    )

    /**
     * version and versionCode are plain constructor parameters, not properties, so their values
     * are accepted but not kept.
     */
    internal class AppInfo(
        val name: String,
        val packageName: String,
        version: String,
        versionCode: Int,
        val icon: Drawable?,
    )


    fun startApp(context: Context, packageName: String): Boolean {
        this.logInfo("start app: $packageName")
        // Returns false without starting anything when the package has no launch intent or there
        // is no package manager.
        val launchIntent = context.packageManager?.getLaunchIntentForPackage(packageName) ?: return false
        return try {
            context.startActivity(launchIntent)
            true
        } catch (e: Throwable) {
            this.log("start app error", e)
            false
        }
    }

    /**
     * Output follows the order of packages, not infos, and names with no match are dropped; e.g.
     * packages [b, a] with infos [a, b, c] gives [b, a].
     */
    fun matchApps(packages: List<String>, infos: List<AppInfo>): List<AppInfo> {
        val apps = mutableListOf<AppInfo>()
        for (p in packages) {
            val match = infos.firstOrNull { p == it.packageName }
            if (match != null) {
                apps.add(match)
            }
        }
        return apps
    }

    suspend fun addRecentApp(packageName: String) = withContext(Dispatchers.IO) {
        val packages = getRecentApps().toMutableList()
        // Removing the name before inserting it at index 0 moves an existing entry to the front
        // instead of duplicating it; [x, y, z] plus y becomes [y, x, z].
        if (packages.contains(packageName)) {
            packages.remove(packageName)
        }
        packages.add(0, packageName)
        // Empty names are dropped before the list is passed to DelayUtils.slice with 0 and 20.
        val list = DelayUtils.slice(packages.filter { it.isNotEmpty() }, 0, 20)
        setRecentApps(list)
        return@withContext
    }

    suspend fun getRecentApps(): List<String> = withContext(Dispatchers.IO) {
        val s = AppPref.recentAppList
        // A missing or malformed stored string is logged and treated as no recent apps rather than
        // failing the caller.
        try {
            val json = JSONArray(s)
            (0 until json.length())
                .map { json.getString(it) }
        } catch (e: Throwable) {
            logError(e)
            listOf()
        }
    }

    suspend fun setRecentApps(packages: List<String>) = withContext(Dispatchers.IO) {
        this@PackageUtils.logInfo("set recent : ${packages.size}")
        val json = JSONArray()
        for (p in packages) {
            try {
                json.put(p)
            } catch (e: Throwable) {
                continue
            }
        }
        AppPref.recentAppList = json.toString()
        return@withContext
    }

    suspend fun recommendList(apps: List<AppInfo>): List<AppInfo> = withContext(Dispatchers.IO) {
        val noProxyApps = AppPref.noProxyAppSet

        val allowApps = apps.filter { !noProxyApps.contains(it.packageName) }
        val recentApps = getRecentApps()
        val matchedRecentApps = matchApps(recentApps, allowApps)
        // Excludes every recent name, even one with no matching app, so recent apps can never
        // appear twice in the result.
        val otherApps = allowApps.filter { !recentApps.contains(it.packageName) }

        this@PackageUtils.logInfo("recent app: ${matchedRecentApps.size}")
        // With five or more recent apps, only recent apps are offered; otherwise recent apps come
        // first, then browsers, then other apps. For example, 2 recent apps and 1 browser leave
        // room for 2 more apps from the rest.
        if (matchedRecentApps.size >= 5) {
            return@withContext DelayUtils.slice(matchedRecentApps, 0, 5)
        }

        val browserApps = matchApps(browserPackages, otherApps)
        this@PackageUtils.logInfo("recommend app: ${browserApps.size}")
        val list = mutableListOf<AppInfo>()
        list.addAll(matchedRecentApps)
        list.addAll(browserApps)
        list.addAll(DelayUtils.slice(otherApps.filter { it !in browserApps }, 0, 5))
        return@withContext DelayUtils.slice(list, 0, 5)
    }


    suspend fun loadPackageInfos(context: Context): List<AppInfo> = withContext(Dispatchers.IO) {
        logInfo("loadPackageInfos start")
        val manager = context.packageManager
        val pkgs = manager.getInstalledPackages(0)
        val packages = mutableListOf<AppInfo>()
        // A failed read counts as an empty cache, so every package then gets the full checks.
        val cache = try {
            readSavedPackages(context)
        } catch (e: Throwable) {
            logError(e)
            listOf()
        }.toSet()
        logDebug("loadPackageInfos cache: ${cache.size}")
        for (info in pkgs) {
            val appPackage = info.packageName ?: continue
            // Only packages missing from the last scan need a launch intent and face the
            // hard-coded exclusion; packages already cached are kept without these checks.
            if (!cache.contains(appPackage)) {
                manager.getLaunchIntentForPackage(appPackage) ?: continue
                if (info.packageName == "com.supervip.vpn.storm") continue
                logInfo("add: $appPackage")
            }
            val app = AppInfo(
                name = info.applicationInfo.loadLabel(manager).toString(),
                packageName = info.packageName ?: "",
                version = info.versionName ?: "",
                versionCode = info.versionCode,
                icon = info.applicationInfo.loadIcon(manager),
            )
            // Entries with no package name are skipped, so the empty string never reaches
            // package.txt.
            if (app.packageName.isEmpty()) continue
            packages.add(app)
        }
        logDebug("find app: ${packages.size}")
        try {
            writePackageNames(context, packages.map { it.packageName })
        } catch (e: Throwable) {
            logError(e)
        }
        logInfo("save packages")
        return@withContext packages
    }


    // Package names saved by the last scan, one per line.
    private fun readSavedPackages(context: Context): List<String> {
        val localFile = File(context.filesDir, "package.txt")
        if (!localFile.exists()) return listOf()
        return localFile.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Writes one name per line with a trailing newline, the format readSavedPackages trims and
     * filters back into a list.
     */
    private fun writePackageNames(context: Context, packages: List<String>) {
        val localFile = File(context.filesDir, "package.txt")
        val s = StringBuilder()
        for (p in packages) {
            s.append(p).append('\n')
        }
        localFile.writeText(s.toString())
    }
}
