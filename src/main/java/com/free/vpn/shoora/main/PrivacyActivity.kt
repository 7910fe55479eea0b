/*
 * Displays the privacy policy page in a `WebView` with pinch zoom and a progress bar whose width
 * tracks page loading. `onCreate` logs any `Throwable` from the base class instead of letting it
 * propagate. `onDestroy` destroys the `WebView` before the base teardown and logs any failure from
 * that call.
 */
package com.free.vpn.shoora.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.core.vpn.feature.pref.ScreenUtils
import com.free.vpn.library.base.BaseActivity
import com.supervip.vpn.storm.R
import kotlinx.android.synthetic.main.activity_privacy.*

class PrivacyActivity : BaseActivity(R.layout.activity_privacy)  {

    override fun initViews() {
        setActionBar("Private Policy")
        wbPrivacy.settings.javaScriptEnabled = true
        // Wide viewport plus overview mode fits the page to the screen width. Zoom works by pinch,
        // with the on-screen buttons hidden.
        wbPrivacy.settings.useWideViewPort = true
        wbPrivacy.settings.loadWithOverviewMode = true
        wbPrivacy.settings.setSupportZoom(true)
        wbPrivacy.settings.builtInZoomControls = true
        wbPrivacy.settings.displayZoomControls = false
        wbPrivacy.webViewClient = PrivacyWebViewClient()

        val screenWidth = ScreenUtils.screenWidth(this)
        wbPrivacy.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                val params: ViewGroup.LayoutParams = lyWebProgress.layoutParams
                // The bar width is the screen width scaled by progress: 1080 px at 40 gives 432
                // px. At 100 the bar is hidden.
                params.width = screenWidth * newProgress / 100
                lyWebProgress.layoutParams = params
                if (newProgress == 100) {
                    lyWebProgress.visibility = View.GONE
                } else {
                    lyWebProgress.visibility = View.VISIBLE
                }
            }
        }

        wbPrivacy.loadUrl("http://www.vpn-privacy.example/privacy.html")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Any `Throwable` from `super.onCreate` is logged and swallowed rather than crashing the
        // activity.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Throwable) {
            logError("onCreate error", e)
        }
    }

    override fun onDestroy() {

        try {
            // Destroyed before `super.onDestroy()`. A failure here is only logged, so the base
            // teardown still runs.
            wbPrivacy.destroy()
        } catch (e: Throwable) {
            log(e)
        }

        super.onDestroy()
    }

}
