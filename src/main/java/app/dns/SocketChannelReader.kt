/*
 * Reads from the wrapped SocketChannel into the buffer, returning the byte count or -1 at end of
 * stream.
 */
package app.dns

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class SocketChannelReader(private val channel: SocketChannel) : (ByteBuffer) -> Int {

    override fun invoke(buffer: ByteBuffer) = channel.read(buffer)
}
