/*
 * About screen with a privacy link and a hidden developer section. Rapid taps on the developer
 * view turn on developer mode, which AppPref persists. That reveals debug controls for sending a
 * test exception report, showing collected app info, forcing a crash and showing a connect ad.
 */
package com.free.vpn.shoora.main

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.free.vpn.library.base.BaseActivity
import com.supervip.vpn.storm.R
import core.sdk.client.info.SdkInfo
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import app.info.AppInfoCollector
import app.pref.AppPref
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity(R.layout.activity_about) {

    override fun initViews() {
        setActionBar(R.string.about_us)

        tvPrivacy.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
            AnalyticsEvents.instance.trackEvent("privacy_policy_click", "about_us")
        }

        // Locals captured by the listener below; they start again from zero each time initViews
        // runs.
        var lastClickTS: Long = 0
        var clickCount = 0
        viewDeveloper.setOnClickListener {
            // A tap within 1000 ms of the previous one counts, and a longer gap resets the count
            // to 0. The first tap sees lastClickTS 0 and resets, so six more fast taps reach 6.
            // Every fast tap after that calls openDebugMode again.
            if (System.currentTimeMillis() - lastClickTS < 1000) {
                clickCount++
                if (clickCount >= 6) {
                    openDebugMode()
                }
            } else {
                clickCount = 0
            }
            lastClickTS = System.currentTimeMillis()
        }

        // Restores the persisted mode every time the screen is created.
        setDebugMode(AppPref.developerMode)

        btnReport.setOnClickListener {
            // Sends a synthetic exception through logException and confirms with a toast.
            logException("debug report", Exception("debug"))
            toast("report")
        }

        btnGetInfo.setOnClickListener { doGetInfo() }

        btnCrash.setOnClickListener(CrashClickListener)

        btnAd.setOnClickListener(AdClickListener)
    }

    @SuppressLint("SetTextI18n")
    private fun setDebugMode(enable: Boolean) {
        if (enable) {
            tvVersion.text = "Version:1.0.0.6(Debug) "
            sdkVersion.text = "Sdk: " + SdkInfo.sdkName() + " code: " + SdkInfo.sdkCode()
            debugLayout.visibility = View.VISIBLE
        } else {
            tvVersion.text = "Version:1.0.0.6"
            debugLayout.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun openDebugMode() {
        AppPref.developerMode = true
        toast("already in developer mode")
        setDebugMode(true)
    }

    private fun doGetInfo() {
        val collector = AppInfoCollector()
        // Collects for a fixed package name and shows the report text in the debug area.
        collector.collectAppInfo("com.supervip.vpn.storm", this)
        textDebug.text = collector.report
    }

    private fun requestStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                123
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 123 matches the request code in requestStoragePermission. Only the first result is
        // checked, which is the READ_EXTERNAL_STORAGE grant in the requested order.
        if (requestCode == 123 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toast("storage permission done!")
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
