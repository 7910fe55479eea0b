/*
 * Application entry point: onCreate records the singleton, works out whether this is the main
 * process, and passes that flag to InitHelper.initAll so initialization can differ by process. The
 * instance is lateinit, so reading it before onCreate runs throws.
 */
package com.free.vpn.shoora

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import app.init.InitHelper

class VpnApplication : Application() {

    companion object {

        /**
         * Set in onCreate before anything else, so accessing it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: VpnApplication
            private set
    }

    var mainProcess: Boolean = false

    // Sets mainProcess when running in the process named after the package.
    fun checkMainProcess() {
        try {
            // Reset first so that any exception or a missing match leaves the flag false.
            mainProcess = false
            var pn: String? = null
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pid = android.os.Process.myPid()
            val packageName = packageName
            val procInfos = am.runningAppProcesses
            // Only the entry with this pid counts. A process named exactly after the package is
            // the main one; names like "package:name" fall through and leave the flag false.
            for (proc in procInfos) {
                if (proc.pid != pid) {
                    continue
                }
                if (!proc.processName.startsWith(packageName)) {
                    continue
                }
                if (packageName == proc.processName) {
                    mainProcess = true
                    return
                }
                pn = proc.processName
                val ss = pn.split(":").toTypedArray()
                if (ss.size > 1) {
                    pn = ss[ss.size - 1]
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        // Assigned before super.onCreate so code run during startup can already reach the
        // instance.
        instance = this
        super.onCreate()

        checkMainProcess()

        InitHelper.instance.initAll(mainProcess)
    }

}
