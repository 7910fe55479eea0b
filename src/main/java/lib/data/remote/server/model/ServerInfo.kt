package lib.data.remote.server.model

/**
 * One server as the screens show it and connect to it: a city entry of the server list with its
 * single SOCKS5 server. Saved as JSON (AppPref.currentServerJson), so every field is plain.
 */
class ServerInfo(
    val id: Int,
    val name: String?,
    val country: String?,
    val city: String?,
    val load: Int,
    val host: String,
    val port: Int,
    val isVip: Boolean,
    val isoCode: String?,
)
