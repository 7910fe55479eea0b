/*
 * Mutable settings that PingChecker.ping reads on every measurement.
 */
package vpn.sdk.core.ping

/**
 * How PingChecker measures a server: retryCount connect attempts, intervalMillis apart.
 */
class PingConfig {
    var isEnabled = true
    var retryCount = 1
    var intervalMillis = 0L
}
