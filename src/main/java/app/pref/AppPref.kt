/*
 * Keeps the app's settings in a private SharedPreferences file that is opened only on first
 * access. Each setting is a pref object built by the PreferenceStore helpers, and a public var
 * reads and writes it through property delegation. The selected server is stored as one JSON
 * string, and the two suspend functions turn it into a ServerInfo and back with Gson on the IO
 * dispatcher.
 */
package app.pref

import android.content.Context
import android.content.SharedPreferences
import app.common.pref.PreferenceStore
import lib.data.remote.server.model.ServerInfo
import com.free.vpn.shoora.VpnApplication
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppPref : PreferenceStore {

    /**
     * The lazy delegate waits to call getSharedPreferences until a pref is first read or written,
     * so VpnApplication.instance must already be set by then.
     */
    private val sharedPreferenceLazy = lazy {
        VpnApplication.instance.getSharedPreferences("vpn_app_preference", Context.MODE_PRIVATE)
    }

    /**
     * Each delegated property reads and writes through this getter, so all of them share the
     * single lazily opened file.
     */
    override val sharedPreferences: SharedPreferences
        get() = sharedPreferenceLazy.value

    @JvmStatic
    private val developerModePref = createBooleanPref("key_developer_mode", false)
    var developerMode by developerModePref


    @JvmStatic
    private val notificationSwitchPref = createBooleanPref("key_notification_switch", true)
    var notificationSwitch by notificationSwitchPref

    @JvmStatic
    private val recentAppListPref = createStringPref("key_recent_app_list", "[]")
    var recentAppList by recentAppListPref

    @JvmStatic
    private val noProxyAppSetPref = createStringSetPref("key_no_proxy_app_set")
    var noProxyAppSet by noProxyAppSetPref


    @JvmStatic
    private val lastShowRateDialogTimePref = createLongPref("key_show_rate_dialog_time")
    var lastShowRateDialogTime by lastShowRateDialogTimePref


    @JvmStatic
    private val hasRateDialogStarPref = createBooleanPref("key_has_rate_dialog_star", false)
    var hasRateDialogStar by hasRateDialogStarPref

    @JvmStatic
    private val lastLaunchTimePref = createLongPref("key_last_launch_time")
    var lastLaunchTime by lastLaunchTimePref

    @JvmStatic
    private val freePremiumUsedPref = createIntPref("key_free_premium_used", 0)

    @JvmStatic
    private val freePremiumDialogShowPref = createIntPref("key_free_premium_dialog_show", 0)

    @JvmStatic
    private val freePremiumDialogIntervalPref =
            createIntPref("key_free_premium_dialog_interval", 1000)

    @JvmStatic
    private val currentServerJsonPref = createStringPref("key_current_server_json")
    /**
     * Holds the raw JSON for the selected server, and an empty string means no server is saved.
     */
    var currentServerJson by currentServerJsonPref

    /**
     * Returns null when the stored string is empty or Gson throws while parsing; for example,
     * malformed JSON prints a stack trace and falls through to the final null.
     */
    suspend fun getCurrentServer(): ServerInfo? = withContext(Dispatchers.IO) {
        currentServerJson.takeIf { it.isNotEmpty() }?.apply {
            try {
                val gson = Gson()
                // Returning from withContext here skips the trailing null, so only a successful
                // parse returns a server.
                return@withContext gson.fromJson<ServerInfo>(this, ServerInfo::class.java)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        return@withContext null
    }

    suspend fun saveCurrentServer(serverInfo: ServerInfo) = withContext(Dispatchers.IO) {
        val gson = Gson()
        val json =  gson.toJson(serverInfo)
        // An empty string is stored if toJson gives null, and getCurrentServer reads that back as
        // no server.
        currentServerJson = json ?: ""
    }
}
