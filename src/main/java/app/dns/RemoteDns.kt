/*
 * Shapes the SOCKS5 framing around DNS messages for one fixed upstream address; the caller does
 * all I/O and passes it in as reader, waitRead and send. For TCP, encodeTcpRequest builds the
 * whole request and readTcpResponse releases it part by part while checking each reply. For UDP,
 * encodeUdpRequest wraps a query and decodeUdpResponse unwraps the reply in place.
 */
package app.dns

import java.io.EOFException
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * Speaks DNS to the upstream server through a SOCKS5 server (no authentication): over TCP after a
 * CONNECT, with the 2-byte length prefix, or as a SOCKS5 UDP datagram.
 */
class RemoteDns(private val upstream: InetSocketAddress) {

    /** ATYP, address and port of the upstream server, as SOCKS5 writes them. */
    private val target: ByteArray = upstream.address.let { ip ->
        val addr = ip?.address ?: byteArrayOf(upstream.hostString.length.toByte()) + upstream.hostString.toByteArray()
        // SOCKS5 address types: 1 is IPv4, 4 is IPv6, and 3 is a name the server resolves, used
        // when the address is unresolved.
        val atyp: Byte = if (ip == null) 3 else if (ip is Inet4Address) 1 else 4
        byteArrayOf(atyp) + addr + byteArrayOf((upstream.port shr 8).toByte(), upstream.port.toByte())
    }

    /**
     * The greeting (05 01 00), the CONNECT request for the upstream server, then the length-prefixed
     * query from buffer, in one new buffer. Its limit stops after the greeting: readTcpResponse moves
     * it on after each SOCKS5 reply, because some servers (microsocks) drop bytes sent ahead of it.
     */
    fun encodeTcpRequest(buffer: ByteBuffer): ByteBuffer {
        // Greeting, CONNECT header (VER CMD RSV), address, length prefix and query: an IPv4 target
        // and a 40-byte query need 3+3+7+2+40 = 55 bytes.
        val request = ByteBuffer.allocate(3 + 3 + target.size + 2 + buffer.remaining())
        request.put(byteArrayOf(5, 1, 0, 5, 1, 0)).put(target).putShort(buffer.remaining().toShort()).put(buffer)
        return request.apply { flip(); limit(3) }
    }

    /**
     * Checks the greeting and CONNECT replies, sending the next part of request after each (send
     * writes request up to its limit), then reads the DNS reply into buffer, flipped from position 0.
     * A refused or short exchange throws IOException.
     */
    suspend fun readTcpResponse(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, waitRead: suspend () -> Unit,
                                request: ByteBuffer, send: suspend () -> Unit) {
        readFully(buffer, 2, reader, waitRead)
        if (buffer.get(0).toInt() != 5 || buffer.get(1).toInt() != 0) throw IOException("socks5 greeting refused")
        // send resumes where the greeting ended, so this limit releases just the CONNECT request.
        request.limit(6 + target.size)
        send()

        // VER REP RSV ATYP and one address byte, enough to learn the bound address's length.
        readFully(buffer, 5, reader, waitRead)
        if (buffer.get(1).toInt() != 0) throw IOException("socks5 connect failed (${buffer.get(1)})")
        // The two bytes already read stand in for the two port bytes: an IPv4 reply has 3 address
        // and 2 port bytes left, 5 = addressLength.
        readFully(buffer, addressLength(buffer, 3), reader, waitRead)
        request.limit(request.capacity())
        send()

        readFully(buffer, 2, reader, waitRead)
        // Masked so lengths of 32,768 and up stay positive; the buffer needs room for them.
        readFully(buffer, buffer.getShort(0).toInt() and 0xffff, reader, waitRead)
    }

    /** The SOCKS5 UDP request header (RSV RSV FRAG ATYP ADDR PORT) followed by the query. */
    fun encodeUdpRequest(buffer: ByteBuffer): ByteBuffer {
        val request = ByteBuffer.allocate(3 + target.size + buffer.remaining())
        request.put(byteArrayOf(0, 0, 0)).put(target).put(buffer)
        return request.apply { flip() }
    }

    /** Strips the SOCKS5 UDP header, leaving the DNS message in buffer from position 0. */
    fun decodeUdpResponse(buffer: ByteBuffer) {
        if (buffer.remaining() < 5) throw IOException("short socks5 udp reply")
        // An IPv4 reply's header is 3 + 5 + 2 = 10 bytes, so the message starts at index 10.
        buffer.position(3 + addressLength(buffer, 3) + 2)
        buffer.compact().flip()
    }

    /** Bytes of ATYP and ADDR at index (a domain name carries its length byte). */
    private fun addressLength(buffer: ByteBuffer, index: Int) = when (buffer.get(index).toInt()) {
        1 -> 1 + 4
        4 -> 1 + 16
        3 -> 1 + 1 + (buffer.get(index + 1).toInt() and 0xff)
        else -> throw IOException("bad socks5 address type ${buffer.get(index)}")
    }

    /** Reads exactly count bytes into buffer from position 0, waiting while none are ready. */
    private suspend fun readFully(buffer: ByteBuffer, count: Int, reader: (ByteBuffer) -> Int, waitRead: suspend () -> Unit) {
        buffer.clear().limit(count)
        while (buffer.hasRemaining()) {
            val read = reader(buffer)
            if (read < 0) throw EOFException("socks5 stream closed")
            // 0 means a non-blocking channel with nothing ready yet, so wait rather than spin.
            if (read == 0) waitRead()
        }
        buffer.flip()
    }
}
