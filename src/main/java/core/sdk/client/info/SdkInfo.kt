/*
 * Returns fixed values; nothing is read or computed at runtime.
 */
package core.sdk.client.info

/**
 * Name and version code of the VPN SDK built into the app, shown in developer mode.
 */
object SdkInfo {
    fun sdkName(): String = "vpn-sdk"

    fun sdkCode(): Int = 1
}
