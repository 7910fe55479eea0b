/*
 * Formats a stored size with the position and limit that the referenced buffer has when invoked,
 * not when constructed.
 */
package app.dns

import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

class ReplySizeLog(
    private val size: Int,
    private val reply: Ref.ObjectRef<ByteBuffer>
) : () -> String {

    override fun invoke() = "reply size=$size pos=${reply.element.position()} limit=${reply.element.limit()}"
}
