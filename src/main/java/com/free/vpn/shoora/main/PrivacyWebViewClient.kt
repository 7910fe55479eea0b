package com.free.vpn.shoora.main

import android.webkit.WebViewClient

/**
 * Keeps links from the privacy page inside the WebView instead of handing them to a browser.
 */
class PrivacyWebViewClient : WebViewClient()
