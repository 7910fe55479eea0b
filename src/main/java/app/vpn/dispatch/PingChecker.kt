package app.vpn.dispatch

import android.net.VpnService
import app.vpn.process.LibraryLoader
import com.miderex.core.model.Proxy

/**
 * While the engine runs, measures every minute the TCP connect time to the pending (standby)
 * proxy, and logs it.
 */
class PingChecker(service: VpnService, loader: LibraryLoader, proxy: Proxy) :
    ConnectionChecker(service, loader, proxy, 60 * 1000L)
