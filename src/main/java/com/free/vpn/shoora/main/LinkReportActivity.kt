/*
 * Shows a report after a VPN session ends. The screen displays the session's total traffic and
 * duration from `ConnectModel.connectResult`. It also offers a star rating whose controls log
 * analytics and may close the screen. About 200 ms after the views are set up, it logs a
 * `usage_report` event from the current result and shows a connect ad. It then schedules
 * `LoadConnectAdAction` one second later.
 */
package com.free.vpn.shoora.main

import android.graphics.Paint
import android.view.View
import ads.config.AdManager
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import app.info.NetworkUtils
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.model.ConnectModel
import com.supervip.vpn.storm.R
import kotlinx.android.synthetic.main.activity_link_report.*

class LinkReportActivity : BaseActivity(R.layout.activity_link_report) {

    // Observed in `initModels` for display, and read directly in `showAdIfNeed`, where it may not
    // have a value yet.
    private val connectModel = ConnectModel.getInstance()

    private fun initStarLayout() {
        // Picking a star hides the feedback link and turns the rate button into a thank-you
        // button. The logged rating is `rateIndex + 1`, so index 0 logs "1".
        rateStarView.rateChange = {
            btnRateUs.setText(R.string.thank_you)
            btnRateUs.visibility = View.VISIBLE
            btnFeedback.visibility = View.GONE

            AnalyticsEvents.logEvent(
                "report_rate_click",
                "usage_report",
                "ratings" to (rateStarView.rateIndex + 1).toString(),
                "rated_action" to "star",
            )
        }
        // Replaces all paint flags with underline only, so the feedback button is drawn as an
        // underlined link.
        btnFeedback.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        btnFeedback.setOnClickListener {
            AnalyticsEvents.logEvent(
                "report_rate_click",
                "usage_report",
                "ratings" to (rateStarView.rateIndex + 1).toString(),
                "rated_action" to "feedback",
            )
            finish()
        }
        btnRateUs.setOnClickListener {
            // `rateIndex >= 0` means a star was picked: the event is logged and the screen closes.
            // With no star picked, the event is logged and the screen stays open.
            if (rateStarView.rateIndex >= 0) {
                AnalyticsEvents.logEvent(
                    "report_rate_click",
                    "usage_report",
                    "ratings" to "5",
                    "rated_action" to "thank_you",
                )

                finish()
            } else {
                AnalyticsEvents.logEvent(
                    "report_rate_click",
                    "usage_report",
                    "ratings" to "0",
                    "rated_action" to "rate_us",
                )

            }
        }
    }

    private fun setConnectResult(result: ConnectModel.ConnectResult) {
        log("result: ${result.upload} ${result.download}")

        // Upload and download are summed into a single figure before formatting.
        textData.text = NetworkUtils.formatTraffic(result.upload + result.download)
        textDuration.text = NetworkUtils.formatDuration(result.duration)
    }


    private fun showAdIfNeed() {
        // Reads the current value 200 ms after start rather than waiting for the observer. If no
        // result has arrived by then, empty strings are logged.
        postDelayed(200) {
            val connectResult = connectModel.connectResult.value
            if (connectResult == null) {
                AnalyticsEvents.logEvent(
                    "usage_report",
                    "duration" to "",
                    "upload_total" to "",
                    "download_total" to "",
                )
            } else {
                AnalyticsEvents.logEvent(
                    "usage_report",
                    "duration" to (connectResult.duration / 1000).toString(),
                    "upload_total" to connectResult.upload.toString(),
                    "download_total" to connectResult.download.toString(),
                )
            }
            AdManager.instance.isPlacementReady("disconnect_finish_interstitial")
            AdManager.instance.showConnectAd()
            // Schedules `LoadConnectAdAction` to run 1000 ms after the ad is shown.
            postDelayed(1000, LoadConnectAdAction)
        }
    }

    override fun initModels() {
        connectModel.connectResult.observe(this) {
            if (it != null) {
                setConnectResult(it)
            }
        }
    }


    override fun initViews() {
        setActionBar(R.string.usage_report)
        initStarLayout()
        showAdIfNeed()
    }
}
