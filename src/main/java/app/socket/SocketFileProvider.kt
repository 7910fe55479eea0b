/*
 * Names the file sock_path under the app's private files folder; nothing is created.
 */
package app.socket

import android.content.Context
import java.io.File

/**
 * Path of the local socket the engine asks PacketDispatcher through.
 */
object SocketFileProvider {
    fun socketFile(context: Context) = File(context.filesDir, "sock_path")
}
