package com.free.vpn.shoora.main

import ads.config.AdManager

/**
 * An object so the same callback can be posted with a delay. Invoking it loads the connect ad.
 */
object InterstitialShowAction: () -> Unit {

    override fun invoke() {
        showInterstitial()
    }

    private fun showInterstitial() {
        AdManager.instance.loadConnectAd()
    }
}
