/*
 * Settings screen that opens the app proxy and about pages, toggles notifications, logs feedback
 * clicks and shows a native ad. The notification switch reads its start state from AppPref and
 * writes each change both to AppPref and to PingChecker. The native ad view is added to
 * nativeAdLayout only in the load callback, so a failed load leaves the layout empty. On destroy,
 * while connected, the connect ad is requested the same way as on the server list screen.
 */
package com.free.vpn.shoora.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdView
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.storm.R
import kotlinx.android.synthetic.main.activity_setting.*
import ads.config.AdManager
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import app.pref.AppPref
import vpn.sdk.core.ping.PingChecker

class SettingActivity : BaseActivity(R.layout.activity_setting) {


    override fun initViews() {
        setActionBar(R.string.settings)
        btnProxy.setOnClickListener {
            AppProxyActivity.start(this, AppProxyActivity.SOURCE_SETTINGS)
            AnalyticsEvents.logEvent("filter_click", "settings")
        }
        // The switch's selected state mirrors the stored preference, and the listener flips it
        // from there.
        imageNotificationSwitch.isSelected = AppPref.notificationSwitch
        imageNotificationSwitch.setOnClickListener(NotificationSwitchListener)
        btnFeedback.setOnClickListener(FeedbackClickListener)
        btnAboutUs.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
            AnalyticsEvents.logEvent("about_us_click", "settings")
        }

        val nativeAd = NativeAd(this, AdManager.instance.nativePlacementId())
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onAdLoaded(ad: Ad?) {
                val adView = NativeAdView.render(this@SettingActivity, nativeAd)
                // Height is fixed at 300dp; nothing is added unless the ad loads.
                nativeAdLayout.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(300)))
            }

            override fun onAdClicked(ad: Ad?) {
            }

            override fun onError(ad: Ad?, error: AdError?) {
            }

            override fun onLoggingImpression(ad: Ad?) {
            }

            override fun onMediaDownloaded(ad: Ad?) {
            }

        })
        nativeAd.loadAd()

    }

    private object NotificationSwitchListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The new value is the inverse of the current selected state, e.g. selected true
            // becomes false, and that same value is stored, passed to PingChecker.setEnabled and
            // logged as on or off.
            val switch = !v.isSelected;
            v.isSelected = switch
            AppPref.notificationSwitch = switch
            PingChecker.setEnabled(switch)
            AnalyticsEvents.logEvent(
                "notification_switch",
                "settings",
                params = arrayOf("noti_action" to if (switch) "on" else "off")
            )
        }

    }

    private object FeedbackClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Only an analytics event is logged; no screen is opened.
            AnalyticsEvents.logEvent("feedback_click", "settings")
        }

    }

   override fun onDestroy() {
        super.onDestroy()
      // Same check as the server list screen: the connect ad is requested only when the state
      // reports connected.
      if (ConnectModel.getInstance().state.isConnected()) {
          AdManager.instance.checkPlacementId("in_back_home_interstitial")
          AdManager.instance.loadConnectAd()
      }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsEvents.logScreen("settings_page")

    }
}
