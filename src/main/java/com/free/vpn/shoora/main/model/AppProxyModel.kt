/*
 * Process-wide holder of installed-app lists. loadAppInfos reads the packages and publishes all of
 * them. publish then derives the proxied list by dropping every package in AppPref's no-proxy set
 * and recomputes the recommendations. updateAppList and addRecentApp work from the cached allApps,
 * so they publish empty lists until loadAppInfos has finished.
 */
package com.free.vpn.shoora.main.model

import androidx.lifecycle.MutableLiveData
import app.info.PackageUtils
import app.pref.AppPref
import com.free.vpn.shoora.VpnApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The installed launchable apps: all of them (allAppData, for the per-app proxy screen), those
 * that go through the VPN (proxyAppData, the home grid) and the recommended five.
 */
internal class AppProxyModel private constructor() {

    companion object {
        private val model by lazy { AppProxyModel() }

        fun getInstance(): AppProxyModel = model
    }

    var allApps: List<PackageUtils.AppInfo> = emptyList()
        private set

    val allAppData = MutableLiveData<List<PackageUtils.AppInfo>>()
    val proxyAppData = MutableLiveData<List<PackageUtils.AppInfo>>()
    val recommendAppData = MutableLiveData<List<PackageUtils.AppInfo>>()

    fun loadAppInfos() {
        // Runs on the main dispatcher, so the LiveData values are set directly instead of posted.
        GlobalScope.launch(Dispatchers.Main) {
            allApps = PackageUtils.loadPackageInfos(VpnApplication.instance)
            allAppData.value = allApps
            publish()
        }
    }

    /** Publishes the lists again after the no-proxy set changed. */
    fun updateAppList() {
        GlobalScope.launch(Dispatchers.Main) { publish() }
    }

    fun addRecentApp(packageName: String) {
        GlobalScope.launch(Dispatchers.Main) {
            // The recent app is recorded before the recommendations are recomputed from allApps.
            PackageUtils.addRecentApp(packageName)
            recommendAppData.value = PackageUtils.recommendList(allApps)
        }
    }

    private suspend fun publish() {
        val noProxy = AppPref.noProxyAppSet
        proxyAppData.value = allApps.filter { !noProxy.contains(it.packageName) }
        recommendAppData.value = PackageUtils.recommendList(allApps)
    }
}
