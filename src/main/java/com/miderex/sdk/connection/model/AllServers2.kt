package com.miderex.sdk.connection.model

/**
 * The server list as delivered (assets/servers.json) and cached by AppPreferences.
 */
class AllServers2(
    val code: Int,
    val message: String?,
    val servers: List<CityWithOneServerVo>?,
    val vipServers: List<CityWithOneServerVo>?,
    val updateTime: Long,
)
