/*
 * Holds one fixed app-wide value: a ping pause in seconds.
 */
package vpn.client.core.app.state.info

class AppInfo {
    companion object {
        /**
         * Pause between two ping attempts of the VPN SDK, in seconds.
         */
        val interval: Long = 1L
    }
}
