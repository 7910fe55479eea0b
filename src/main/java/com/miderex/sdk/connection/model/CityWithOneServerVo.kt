/*
 * Describes one city entry of the server list, with its country, VIP flag, weight and priority;
 * the id, name and ISO code are read from it.
 */
package com.miderex.sdk.connection.model

/**
 * A city of the server list. The JSON gives each city all its servers; GsonProvider's
 * ServersDeserializer splits it into one entry per server, which is what the id and the
 * connection use.
 */
class CityWithOneServerVo(
    val cityName: String?,
    val servers: List<ServersList.Server>?,
    val countryCode: String?,
    val countryName: String?,
    var isVip: Boolean,
    val weight: Int,
    val priority: Int,
) {
    /**
     * Taken from the first server, so it gives -1 when servers is null or empty.
     */
    val id: Int get() = servers?.firstOrNull()?.id ?: -1

    val name: String? get() = cityName

    val isoCode: String? get() = countryCode

    /** The list carries no flag images; the app shows its own placeholder. */
    val flagUrl: String? get() = null
}
