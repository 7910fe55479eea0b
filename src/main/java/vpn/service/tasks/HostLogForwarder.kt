/*
 * A function object that passes each host name it receives to the service's logHost.
 */
package vpn.service.tasks

import com.miderex.core.BaseVpnService

/**
 * HostServer's host log: broadcast to the bound clients through the service.
 */
class HostLogForwarder(private val vpnService: BaseVpnService) : (String) -> Unit {
    override fun invoke(host: String) {
        vpnService.logHost(host)
    }
}
