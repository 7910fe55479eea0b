/*
 * Throws an uncaught exception on click, crashing the app on purpose.
 */
package com.free.vpn.shoora.main

import android.view.View

object CrashClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        throw Exception("crash it")
    }
}
