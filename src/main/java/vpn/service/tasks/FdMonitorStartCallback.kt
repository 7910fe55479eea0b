/*
 * When invoked, stops the start action's VPN service with stop type 33.
 */
package vpn.service.tasks

import com.miderex.core.StartVpnAction

/**
 * The interface was lost: the service stops with type 33.
 */
class FdMonitorStartCallback(private val action: StartVpnAction) : () -> Unit {
    override fun invoke() {
        action.vpnService.stopVpnAction(33)
    }
}
