/*
 * Debug button handler: shows the connect ad, then requests loading another.
 */
package com.free.vpn.shoora.main

import android.view.View
import ads.config.AdManager

object AdClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        AdManager.instance.showConnectAd()
        AdManager.instance.loadConnectAd()
    }
}
