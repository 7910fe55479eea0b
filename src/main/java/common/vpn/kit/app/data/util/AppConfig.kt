/*
 * Holds one fixed timing value as a plain constant.
 */
package common.vpn.kit.app.data.util

object AppConfig {
    /**
     * How long the splash screen stays before MainActivity opens, in milliseconds.
     */
    val splashDelay: Long = 2000L
}
