/*
 * Tears down a running session on the shared service in a fixed order: asynchronous library stop,
 * running state 3, blocking component shutdown, field reset, running state 0, then a finish report
 * carrying the stop reason.
 */
package com.miderex.core

import com.miderex.core.analyse.Traffic

import app.util.DebugLog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import vpn.service.tasks.TrafficStopLog

class StopVpnAction(
    private val vpnService: BaseVpnService,
    private val reason : Int
) : () -> Any? {
    override fun invoke() {
        // Launched without waiting, so the library stop may still be running while the steps below
        // proceed.
        GlobalScope.launch(vpnService.connectScope) {
            vpnService.stopLibrary()
        }

        vpnService.onRunningStateUpdate(3)

        // Captured before trafficMonitor is nulled below, so the final report still receives the
        // session's traffic.
        val traffic : Traffic? = vpnService.trafficMonitor?.traffic

        val stopTime = System.currentTimeMillis()

        runBlocking(vpnService.replaceScope) {
            vpnService.stopComponents()
        }

        vpnService.vpnInterface = null
        vpnService.hostServer = null
        vpnService.packetDispatcher = null
        vpnService.connectionChecker = null
        vpnService.trafficMonitor = null
        vpnService.localServer = null
        vpnService.dnsGuard = null
        DebugLog.logMessage(BaseVpnService.TAG, TrafficStopLog(stopTime))

        vpnService.onRunningStateUpdate(0)

        vpnService.onConnectionFinished(traffic, vpnService.currentProxy, vpnService.getElapsedTime(), reason)
    }
}
