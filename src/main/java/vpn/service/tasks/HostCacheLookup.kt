/*
 * A function object that passes a host and proxy name to the service and returns its cached
 * addresses.
 */
package vpn.service.tasks

import com.miderex.core.BaseVpnService

/**
 * HostServer's cache lookup: the service's getHost.
 */
class HostCacheLookup(private val vpnService: BaseVpnService) : (String, String) -> List<String> {
    override fun invoke(host: String, proxyName: String): List<String> {
        return vpnService.getHost(host, proxyName)
    }
}
