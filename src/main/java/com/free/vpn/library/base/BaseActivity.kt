/*
 * Base for the app's activities: after the superclass applies the constructor's layout, onCreate
 * calls initData, initViews and initModels in that order, so subclasses override those hooks
 * rather than onCreate. It supplies itself and its intent extras to ExtraProvider, and shares one
 * main-looper Handler for posted work. Action bar helpers send the Up button to onBackPressed. Two
 * dialogs built on ConnectErrorDialog each also send an analytics event.
 */
package com.free.vpn.library.base

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.supervip.vpn.storm.R
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import app.dialog.ConnectErrorDialog
import core.vpn.kit.app.pref.LocaleHelper
import core.vpn.kit.app.pref.SimInfo
import core.vpn.kit.library.support.ExtraProvider
import core.vpn.kit.library.support.Logger
import core.vpn.kit.library.support.ResourceProvider

/**
 * With the default layoutId of 0 the superclass inflates nothing, and a subclass must set its own
 * content view.
 */
abstract class BaseActivity(@LayoutRes layoutId: Int = 0) : AppCompatActivity(layoutId), ExtraProvider,
    ResourceProvider, Logger {

    /**
     * Resolves to the runtime subclass name, for example AboutActivity, and is computed once on
     * first use.
     */
    override val TAG: String by simpleLazy { javaClass.simpleName }

    /**
     * Bound to the main looper, so blocks given to post and postDelayed run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Sends the user to the launcher and leaves this task in the background; if no activity can
     * take the home intent, it logs and falls back to the default back behavior.
     */
    fun backToHome() {
        val home = Intent(Intent.ACTION_MAIN)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        home.addCategory(Intent.CATEGORY_HOME)
        try {
            startActivity(home)
        } catch (e: Throwable) {
            log("back to home", e)
            super.onBackPressed()
        }
    }

    override fun basicContext(): Context = this

    override fun extraBundle(): Bundle? = intent.extras

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hooks run after super.onCreate, so any layout passed to the constructor is already
        // inflated when initViews looks up views.
        initData()
        initViews()
        initModels()
    }

    open fun initData() {}

    open fun initViews() {}

    open fun initModels() {}

    /**
     * Does nothing when the theme provides no support action bar.
     */
    fun setActionBar(title: String, displayHomeAsUp: Boolean = true) {
        supportActionBar?.let {
            it.title = title
            it.setDisplayHomeAsUpEnabled(displayHomeAsUp)
        }
    }

    fun setActionBar(@StringRes titleRes: Int, displayHomeAsUp: Boolean = true) {
        val title = getString(titleRes)
        setActionBar(title, displayHomeAsUp)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the Up arrow enabled by setDisplayHomeAsUpEnabled; it is consumed
        // here and treated like Back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun postDelayed(delay: Long, block: () -> Unit) {
        handler.postDelayed(block, delay)
    }

    /**
     * Skips locking, so the value is well defined only when first read from a single thread.
     */
    fun <T> simpleLazy(block: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, block)

    /**
     * Uses GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    fun visibility(show: Boolean): Int = if (show) View.VISIBLE else View.GONE

    fun showNetworkErrorDialog() {
        info("network error dialog")
        val errorTitle = getString(R.string.network_error)
        val errorMessage = getString(R.string.network_error_tip)
        // Passes an empty callback, unlike the block dialog, whose callback finishes the activity.
        val errorDialog = ConnectErrorDialog(this, errorTitle, errorMessage, false, true) {}
        errorDialog.show()
        AnalyticsEvents.instance.trackEvent("connection_error", "home", "network_error")
    }

    // Service is unavailable for a Chinese locale or a SIM with MCC 460.
    fun showBlockDialogIfNeed(): Boolean {
        val blockedLanguage = "zh"
        val blockedMcc = "460"

        val lang = LocaleHelper.currentLanguage() ?: ""
        val iso = SimInfo.iso(this) ?: ""
        val mcc = SimInfo.mcc(this) ?: ""

        log("lang: $lang mcc: $mcc iso: $iso")

        if (lang.startsWith(blockedLanguage) || mcc.startsWith(blockedMcc)) {

            val unavailableTitle = getString(R.string.service_unavailable)
            val unavailableMessage = getString(R.string.service_unavailable_tip)
            val unavailableDialog = ConnectErrorDialog(
                this,
                unavailableTitle, unavailableMessage, false, false
            ) {
                // Closing this dialog through its callback ends the activity.
                finish()
            }
            unavailableDialog.show()
            AnalyticsEvents.instance.trackEvent("service_unavailable", "home")

            return true
        }

        return false
    }
}
