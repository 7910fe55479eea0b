/*
 * A function object that hands a host, a proxy name and the resolved addresses to the service for
 * caching.
 */
package vpn.service.tasks

import com.miderex.core.BaseVpnService

/**
 * HostServer's cache store: the service's insertHost.
 */
class HostCacheStore(private val vpnService: BaseVpnService) : (String, String, List<String>) -> Unit {
    override fun invoke(host: String, proxyName: String, addresses: List<String>) {
        vpnService.insertHost(host, proxyName, addresses)
    }
}
