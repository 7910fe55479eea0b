/*
 * Replaces the service's excluded-app list and, when connectionState is 2, rebuilds the interface:
 * a new descriptor, then an FdMonitor on it, reusing or creating the LibraryLoader.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

import app.vpn.dispatch.FdMonitor
import app.vpn.process.LibraryLoader

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking

import kotlin.jvm.internal.Ref

import vpn.service.tasks.FdMonitorUpdateCallback
import vpn.service.tasks.LibraryLoaderUpdateBlock

class UpdateAppsAction(
    internal val vpnService : BaseVpnService,
    private val apps : ArrayList<String>?
) : () -> Any? {
    override fun invoke() {
        // A null list leaves the current exclusions unchanged; an empty list clears them.
        if (apps != null) {
            vpnService.notProxyApps.let {
                it.clear()
                it.addAll(apps)
            }
        }

        if (vpnService.connectionState == 2) {
            val newDescriptor = Ref.ObjectRef<ParcelFileDescriptor?>()
            newDescriptor.element = null

            // NonCancellable keeps the replacement running even if the job in replaceScope is
            // cancelled.
            runBlocking(vpnService.replaceScope + NonCancellable) {
                newDescriptor.element = vpnService.replaceVpnInterface()
            }
            // Unlike the start path, hostServer is left as is, so only the monitor is rebuilt.
            vpnService.vpnInterface = null

            // Replacement failure stops the VPN with reason 31, the same code the start path uses.
            if (newDescriptor.element == null) {
                vpnService.stopVpn(31)
            } else {
                if (vpnService.localServer == null) {
                    vpnService.localServer =
                        LibraryLoader(LibraryLoaderUpdateBlock(this))
                }

                if (vpnService.vpnInterface == null) {
                    vpnService.vpnInterface = FdMonitor(
                        vpnService,
                        vpnService.localServer!!,
                        newDescriptor.element!!,
                        FdMonitorUpdateCallback(this)
                    ).also {
                        it.start()
                    }
                }
            }
        }
    }
}
