/*
 * Sets up Firebase Crashlytics and wraps its reporting calls so that errors from Crashlytics are
 * printed rather than thrown. initCrashlytics calls FirebaseApp.initializeApp itself only when
 * isMainProcess says this is not the main process. isMainProcess finds this process in
 * ActivityManager's list of running processes and compares its name with the package name.
 */
package app.pref

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils
import com.free.vpn.shoora.VpnApplication
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    @JvmStatic
    fun initCrashlytics() {
        // Secondary processes do not get Firebase initialized automatically
        if (!isMainProcess()) {
            FirebaseApp.initializeApp(VpnApplication.instance)
        }

        // Reports carry a custom "debug" key set to false, and collection is switched on
        // explicitly.
        val instance = FirebaseCrashlytics.getInstance()
        instance.setCustomKey("debug", false)
        instance.setCrashlyticsCollectionEnabled(true)
    }

    /**
     * Only the entry whose pid equals this process's pid is checked, and its name must equal the
     * package name exactly; a name like the package name plus ":vpn" returns false. Any exception
     * thrown during the lookup also gives false.
     */
    fun isMainProcess(): Boolean {
        try {
            val activityManager = VpnApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (process in activityManager.runningAppProcesses) {
                val pid = Process.myPid()
                val packageName = VpnApplication.instance.packageName
                if (process.pid == pid) {
                    if (process.processName.startsWith(packageName) && packageName == process.processName) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    fun recordException(e: Throwable) {
        try {
            // Throwables from Crashlytics are caught here, so callers never see a failure from
            // reporting.
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
    }

    @JvmStatic
    fun logMessage(msg: String) {
        // Null or empty messages are skipped, so nothing blank is logged.
        if (!TextUtils.isEmpty(msg)) {
            try {
                FirebaseCrashlytics.getInstance().log(msg)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
