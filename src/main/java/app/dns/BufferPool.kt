/*
 * Supplies 64 KiB heap buffers for DNS reads and writes, reusing released ones through
 * ObjectPool's obtain and recycle.
 */
package app.dns

import app.util.ObjectPool
import java.nio.ByteBuffer

/**
 * Reusable buffers, each large enough for the biggest DNS message over TCP (65,535 bytes). The pool
 * starts empty and keeps every released buffer.
 */
class BufferPool : ObjectPool<ByteBuffer>(0) {
    /**
     * 65,536 bytes, so a full-size message fits.
     */
    override fun create(): ByteBuffer = ByteBuffer.allocate(64 * 1024)

    /** A pooled or new buffer, cleared. */
    fun acquire(): ByteBuffer = obtain().apply { clear() }

    fun release(buffer: ByteBuffer) = recycle(buffer)

    fun clear() = pool.clear()
}
