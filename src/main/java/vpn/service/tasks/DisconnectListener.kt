package vpn.service.tasks

import com.miderex.core.BaseVpnService

/**
 * HostServer's cache store: the service's insertHost.
 */
class DisconnectListener(private val vpnService: BaseVpnService) : (String, String, List<String>) -> Unit {
    override fun invoke(distrust: String, domain: String, hostList: List<String>) {
        vpnService.insertHost(distrust, domain, hostList)
    }
}
