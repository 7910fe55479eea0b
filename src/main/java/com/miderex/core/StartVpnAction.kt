/*
 * Performs the start sequence on the shared BaseVpnService: obtains a fresh descriptor, resets the
 * monitor and host server fields, ensures a LibraryLoader exists, then either stops with reason 31
 * or wires the descriptor into running components. All state lives in vpnService fields, which the
 * stop path clears again.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

import app.vpn.dispatch.FdMonitor
import app.vpn.dispatch.HostServer
import app.vpn.process.LibraryLoader

import kotlinx.coroutines.runBlocking

import kotlin.jvm.internal.Ref

import vpn.service.tasks.HostCacheLookup
import vpn.service.tasks.HostCacheStore
import vpn.service.tasks.HostLogForwarder
import vpn.service.tasks.FdMonitorStartCallback
import vpn.service.tasks.LibraryLoaderStartBlock

/**
 * Runs replaceVpnInterface, then starts the host server and FdMonitor on the descriptor it returns.
 */
class StartVpnAction(
    internal val vpnService: BaseVpnService,
) : () -> Any? {
    override fun invoke() {

        // A Ref box lets the runBlocking lambda hand the descriptor back; it stays null if
        // replaceVpnInterface returns null.
        val newDescriptor = Ref.ObjectRef<ParcelFileDescriptor?>()
        newDescriptor.element = null

        // Blocks the calling thread until replaceVpnInterface returns.
        runBlocking(vpnService.replaceScope) {
            newDescriptor.element = vpnService.replaceVpnInterface()
        }

        // Both fields are cleared before the null checks below, so those checks build new
        // components rather than keep earlier ones; earlier instances are just dropped here.
        vpnService.vpnInterface = null
        vpnService.hostServer = null

        // An existing loader is reused; a new one gets a start block that holds this action.
        if (vpnService.localServer == null) {
            vpnService.localServer =
                LibraryLoader(LibraryLoaderStartBlock(this))
        }

        // A null descriptor means replacement failed; stopVpn(31) is called and no components
        // start.
        if (newDescriptor.element == null) {
            vpnService.stopVpn(31)
        } else {
            // Without a current proxy no host server is created, but the FdMonitor below still
            // starts.
            if (vpnService.hostServer == null && vpnService.currentProxy != null) {
                vpnService.hostServer = HostServer(
                    vpnService,
                    vpnService.currentProxy!!,
                    HostCacheLookup(vpnService),
                    HostCacheStore(vpnService),
                    HostLogForwarder(vpnService)
                ).also {
                    it.start()
                }
            }

            // The monitor takes the descriptor and the loader, both non-null here because of the
            // branches above.
            if (vpnService.vpnInterface == null) {
                vpnService.vpnInterface = FdMonitor(
                    vpnService,
                    vpnService.localServer!!,
                    newDescriptor.element!!,
                    FdMonitorStartCallback(this)
                ).also {
                    it.start()
                }
            }
        }
    }
}
