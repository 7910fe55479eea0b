/*
 * Hands the channel and OP_READ to the client's monitor and suspends in its await.
 */
package app.dns

import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

suspend fun Dns2Socks5Client.readChannel(channel: SocketChannel) {
    monitor.await(channel, SelectionKey.OP_READ)
}
