/*
 * Error handler for an update action: it logs the throwable with an update message under the
 * service tag, then stops the service with type 32.
 */
package vpn.service.tasks

import app.util.DebugLog
import com.miderex.core.BaseVpnService
import com.miderex.core.UpdateAppsAction

/**
 * The engine exited or did not start after the interface was rebuilt: logged, then the service
 * stops with type 32.
 */
class LibraryLoaderUpdateBlock(private val action: UpdateAppsAction) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DebugLog.logMessageWithError(BaseVpnService.TAG, { "update libProcess exit" }, error)
        action.vpnService.stopVpnAction(32)
    }
}
