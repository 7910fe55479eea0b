/*
 * A Kotlin singleton function: each invoke asks AdManager's shared instance to load the connect
 * ad.
 */
package com.free.vpn.shoora.main

import ads.config.AdManager

/**
 * An object so the same callback can be posted with a delay. Invoking it loads the connect ad.
 */
object LoadConnectAdAction: () -> Unit {

    override fun invoke() {
        loadConnectAd()
    }

    private fun loadConnectAd() {
        AdManager.instance.loadConnectAd()
    }
}
