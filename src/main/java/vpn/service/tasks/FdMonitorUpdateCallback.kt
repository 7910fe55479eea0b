/*
 * When invoked, stops the update action's VPN service with stop type 33.
 */
package vpn.service.tasks

import com.miderex.core.UpdateAppsAction

/**
 * The rebuilt interface was lost: the service stops with type 33.
 */
class FdMonitorUpdateCallback(private val action: UpdateAppsAction) : () -> Unit {
    override fun invoke() {
        action.vpnService.stopVpnAction(33)
    }
}
