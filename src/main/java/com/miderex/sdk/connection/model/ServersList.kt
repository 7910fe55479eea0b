/*
 * Serves as the outer name for the nested Server type.
 */
package com.miderex.sdk.connection.model

/**
 * Declares no state or methods of its own.
 */
class ServersList {

    /**
     * One SOCKS5 server of a city. credit, uid and token are null or 0 for free servers.
     */
    class Server(
        val id: Int,
        val host: String,
        val port: Int,
        val load: Int,
        val credit: Int,
        val uid: String?,
        val token: String?,
    )
}
