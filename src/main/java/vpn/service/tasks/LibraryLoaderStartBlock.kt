/*
 * Error handler for a start action: it writes the throwable to the debug log under the service
 * tag, then stops that action's service with type 32.
 */
package vpn.service.tasks

import app.util.DebugLog
import com.miderex.core.BaseVpnService
import com.miderex.core.StartVpnAction

/**
 * The engine exited or did not start: logged, then the service stops with type 32.
 */
class LibraryLoaderStartBlock(private val action: StartVpnAction) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DebugLog.logMessageWithError(BaseVpnService.TAG, { "start libProcess exit" }, error)
        action.vpnService.stopVpnAction(32)
    }
}
