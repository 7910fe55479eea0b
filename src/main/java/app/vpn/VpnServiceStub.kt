/*
 * Service-side API exposed as a Binder; calls are plain Kotlin method calls, so they run on the
 * caller's thread without transactions.
 */
package app.vpn

import android.os.Binder

/**
 * The binder the service returns for VPN_SERVICE_ACTION_BIND. Clients in the same process cast the
 * IBinder they are given to this class and call it directly.
 */
abstract class VpnServiceStub : Binder() {

    abstract fun isNotificationEnabled(): Boolean

    abstract fun getConnectionState(): Int

    abstract fun getProxyLabel(): String

    abstract fun getBuildFlag(): Int

    abstract fun getVersionName(): String

    abstract fun register(callback: VpnCallback)

    /**
     * Pass the callback given to register; registrations are matched through its asBinder().
     */
    abstract fun unregister(callback: VpnCallback)

    abstract fun getDaemonFlag(): Int

    abstract fun consumeRestart(): Boolean
}
