/*
 * Lets the user choose which installed apps are routed through the VPN. The activity observes
 * `AppProxyModel.allAppData` and builds one adapter row per app. A row starts selected unless its
 * package name is in `AppPref.noProxyAppSet`. On save, every app left unselected becomes the block
 * list. That list is written to `PingChecker` and `AppPref`, the model is refreshed, an analytics
 * event is logged, and the screen closes after a short loading overlay. Callers open it through
 * `start` with a source string, which is reported on each resume.
 */
package com.free.vpn.shoora.main

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import vpn.sdk.core.ping.PingChecker
import lib.vpn.core.common.click.DelayUtils
import app.pref.AppPref
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import app.info.PackageUtils
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.main.adapter.AppProxyAdapter
import com.free.vpn.shoora.main.model.AppProxyModel
import com.supervip.vpn.storm.R
import kotlinx.android.synthetic.main.activity_app_proxy.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppProxyActivity : BaseActivity(R.layout.activity_app_proxy) {

    companion object {
        const val EXTRA_SOURCE = "EXTRA_SOURCE"
        const val SOURCE_APP_LIST = "navigation_list"
        const val SOURCE_SETTINGS = "settings"

        fun start(context: Context, source: String) {
            val intent = Intent(context, AppProxyActivity::class.java)
            intent.putExtra(EXTRA_SOURCE, source)
            context.startActivity(intent)
        }
    }

    /**
     * Read from the `EXTRA_SOURCE` intent extra, falling back to `SOURCE_APP_LIST` when the extra
     * is absent.
     */
    private val source by extraString(EXTRA_SOURCE, SOURCE_APP_LIST)

    private val adapter by simpleLazy { AppProxyAdapter(this) }
    /**
     * Provides `allApps` for building the block list on save and `allAppData` for populating the
     * list in `initModels`.
     */
    private val appModel: AppProxyModel = AppProxyModel.getInstance()


    private fun initBottomLayout() {
        // A no-op listener makes the bottom bar clickable, so taps on its background stop there
        // instead of reaching the list behind it.
        layoutBottom.setOnClickListener(EmptyClickListener)
        layoutSelectAll.setOnClickListener {
            // Toggles against the adapter's current all-selected state, then sets the icon to
            // match the new state.
            if (!adapter.isAllSelect) {
                adapter.selectAll()
                imageSelectAll.isSelected = true
            } else {
                adapter.unSelectAll()
                imageSelectAll.isSelected = false
            }
            adapter.notifyDataSetChanged()
        }
        btnSave.setOnClickListener {
            onSaveClick()
        }
    }

    private fun initListView() {
        // After any single row is toggled, the select-all icon is re-synced with whether every row
        // is now selected.
        adapter.setItemSelectClick { _, _ ->
            imageSelectAll.isSelected = adapter.isAllSelect
        }

        val layoutManager = LinearLayoutManager(this)
        // Stays hidden until `updateAppList` receives a non-empty app list.
        indexBar.visibility = View.GONE
        // Only the first character of the tapped tag is looked up; a -1 result (no app under that
        // letter) scrolls to the top.
        indexBar.onTagSelect = {
            val position = adapter.findItemByAlphabet(it[0])
            if (position == -1) {
                layoutManager.scrollToPositionWithOffset(0, 0)
            } else {
                layoutManager.scrollToPositionWithOffset(position, 0)
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    private fun onSaveClick() {
        // Held as a set because `contains` is checked once for every installed app below.
        val select = adapter.selectedItems().toSet()

        // Saving needs at least 5 selected apps; with 4 selected, only the toast appears and
        // nothing is stored.
        if (select.size < 5) {
            toast("Please select at least 5 apps")
            return
        }

        val allApps = appModel.allApps
        // This only matches if `selectedItems()` returns the same (or equal) app-info objects held
        // in `allApps`; otherwise every app would land in the block list.
        val block = allApps.filter { !select.contains(it) }.map { it.packageName }

        log("save select: ${select.size} block: ${block.size}")

        // The block list is stored both for `PingChecker` and as `noProxyAppSet`, which
        // `updateAppList` reads back as the unselected set.
        PingChecker.saveBlockList(ArrayList(block))
        AppPref.noProxyAppSet = block.toSet()
        appModel.updateAppList()


        lifecycleScope.launch {
            layoutLoading.visibility = View.VISIBLE
            // More than 10 blocked apps logs an empty string; otherwise packages are joined with
            // `;` inside braces, so `[a.b, c.d]` gives `{a.b;c.d;}`.
            val blockPkgNameStr = withContext(DelayUtils.ioDispatcher()) {
                if (block.size > 10) {
                    return@withContext ""
                }
                return@withContext "{" + block.joinToString("") { "$it;" } + "}"
            }
            AnalyticsEvents.logEvent(
                "save_click",
                "vpn_filters_list",
                "block_list" to blockPkgNameStr,
                "block_size" to block.size.toString(),
            )
            // Keeps the loading overlay visible for about 100 ms before the screen closes.
            delay(100)
            layoutLoading.visibility = View.GONE
            finish()
        }
    }

    private fun updateAppList(allApps: List<PackageUtils.AppInfo>) {
        val noProxy = AppPref.noProxyAppSet
        // With an empty list the index bar keeps its earlier visibility, hidden on first load.
        if (allApps.isNotEmpty()) {
            indexBar.visibility = View.VISIBLE
        }
        val items = allApps.map {
            val isSelect = !noProxy.contains(it.packageName) //是否选择代理
            AppProxyAdapter.AppItem(it.name, it.icon, isSelect, it)
        }
        adapter.setData(items)
        adapter.notifyDataSetChanged()
        imageSelectAll.isSelected = adapter.isAllSelect
    }


    override fun initModels() {
        // Null emissions are ignored, so the list keeps its previous contents.
        appModel.allAppData.observe(this) {
            if (it != null) {
                updateAppList(it)
            }
        }
    }


    override fun initViews() {
        setActionBar(R.string.app_proxy)
        initListView()
        initBottomLayout()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from other screens, so one visit can log this
        // event more than once.
        AnalyticsEvents.logEvent(
            "vpn_filters_list",
            "page_from" to source
        )
    }
}
