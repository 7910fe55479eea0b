/*
 * Answers connection-ownership queries that arrive on a filesystem local socket. A peer sends a
 * 20-byte request describing an IPv4 local and remote endpoint and a protocol, and gets one byte
 * back: 0 when the connection belongs to this app's uid and 1 when it does not. start runs looper
 * on the IO dispatcher, which accepts one client at a time, decodes the request, checks
 * per-protocol caches and otherwise asks ConnectivityManager (Android Q and later) or parses
 * /proc/net tables. close raises closing and wakes the accept call; the next full request is
 * answered with 2 and stops the loop, while a polling coroutine waits for the engine to report
 * closed before cancelling the job.
 */
package app.vpn.dispatch

import android.content.Context
import android.net.ConnectivityManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.os.Process
import android.system.OsConstants
import app.util.DebugLog
import app.vpn.process.LibraryLoader
import app.socket.SocketFileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.FileReader
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

class PacketDispatcher(
    private val appContext: Context,
    vpnService: VpnService,
    private val libraryLoader: LibraryLoader?
) : CoroutineScope {
    private var dispatchJob: Job? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    private val tag = "MyPacketDispatcher"
    /**
     * Keeps the accept loop alive. It is cleared by the close poll, by a failed wake signal, or
     * after the closing reply has been sent.
     */
    private val running = AtomicBoolean(true)
    /**
     * One buffer is reused for every request, so a short read overwrites only part of it and
     * leaves earlier bytes in the rest.
     */
    private val packetBuffer = ByteArray(20)
    /**
     * While set, the next complete request is answered with 2 instead of an ownership result.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Indexes into a whitespace-split row of the kernel's /proc/net tables, where column 1 is the
     * local hex address:port and column 7 is the uid.
     */
    private val uidColumn = 7
    private val addressColumn = 1
    private val tcpTablePath = "/proc/net/tcp"
    private val udpTablePath = "/proc/net/udp"

    companion object {
        /**
         * Lives in the companion, so once one instance sets it, findOwnerPackage returns null at
         * once for every instance.
         */
        private var cantUseAcl = false
        /**
         * Each cache maps the hash of a remote "ip+port" string to the hash of the local "ip+port"
         * last seen with it. Owned and foreign results are kept apart, and close clears all four.
         */
        private val tcpOwnedCache = ConcurrentHashMap<Int, Int>()
        private val tcpForeignCache = ConcurrentHashMap<Int, Int>()
        private val udpOwnedCache = ConcurrentHashMap<Int, Int>()
        private val udpForeignCache = ConcurrentHashMap<Int, Int>()
    }

    /**
     * Sets closing before the wake signal, so the loop already sees the flag when it next reads a
     * complete request.
     */
    fun close(scope: CoroutineScope) {
        closing.set(true)
        sendWakeSignal()
        tcpOwnedCache.clear()
        tcpForeignCache.clear()
        udpOwnedCache.clear()
        udpForeignCache.clear()
        scope.launch {
            DebugLog.logMessage(tag) { "start packet dispatching job.join() return thread=${Thread.currentThread().id}" }
            var isTun2Closed = false
            while (closing.get() && !isTun2Closed) {
                // The != false test treats a missing loader, or a null answer, as closed. Once
                // closed, running is cleared and a second wake makes accept return so the loop can
                // break.
                isTun2Closed = libraryLoader?.isTun2Closed(LibraryLoader.ENGINE) != false
                if (isTun2Closed) {
                    running.set(false)
                    sendWakeSignal()
                }
                delay(100L)
            }
            // Runs only after the poll ends, so it waits for looper to finish its finally block.
            dispatchJob?.cancelAndJoin()
            DebugLog.logMessage(tag) { "end packet dispatching job.join() return" }
        }
    }

    /**
     * Exceptions from looper are logged, not rethrown. The stored job is what close later cancels.
     */
    fun start() {
        dispatchJob = launch(Dispatchers.IO) {
            try {
                looper()
            } catch (e: Exception) {
                DebugLog.logError(tag, e)
            }
        }
    }

    /**
     * Scans the TCP or UDP table for a row that contains the port in uppercase hex and this
     * process's uid, then maps that row's uid to a package name. For example, port 443 gives
     * "1BB", which also matches inside the table's padded "01BB". The result is "" when no row
     * qualifies, and null when cantUseAcl is set or the uid has no name. After an exception it
     * returns whatever value was held at that point.
     */
    fun findOwnerPackage(context: Context, remotePort: Int, isTcp: Boolean): String? {
        if (cantUseAcl) {
            return null
        }
        var packageName: String? = ""
        try {
            val filePath = if (isTcp) tcpTablePath else udpTablePath
            val br = BufferedReader(FileReader(filePath))
            val pattern = Regex("(${Integer.toHexString(remotePort).uppercase(
                Locale.ENGLISH)}).*${Process.myUid()}")
            // the first line is the table header
            var line: String? = br.readLine()
            // The header line was consumed above, so this loop sees only data rows.
            while (br.readLine().also { line = it } != null) {
                if (pattern.containsMatchIn(line!!)) {
                    line = line?.trim()
                    val columns = line?.split(Regex("\\s+"))
                    if (isTcp.not()) {
                        DebugLog.logMessage(tag) { "remotePort:$remotePort isPackageName line = ${columns?.joinToString(" ")}" }
                    }
                    // A matching row with fewer than 8 columns disables the table lookup for later
                    // calls, and this scan moves on to the next row.
                    if ((columns?.size ?: 0) < 8) {
                        cantUseAcl = true
                        continue
                    }
                    // The regex can match the hex digits anywhere in the row, for instance in the
                    // remote address. Parsing the port after the colon in column 1, base 16, keeps
                    // only rows whose local port really equals remotePort.
                    val addressAndUid =
                        columns?.get(addressColumn)?.run {
                            if (isEmpty()) {
                                return@run null
                            }
                            split(":").run {
                                return@run if (size != 2) {
                                    null
                                } else {
                                    if (this[1].toInt(16) == remotePort) {
                                        Pair(columns[addressColumn], columns[uidColumn])
                                    } else {
                                        null
                                    }
                                }
                            }
                        }
                    // A row that fails the port check continues the scan. The first row that
                    // passes sets packageName and ends it.
                    addressAndUid?.apply {
                        val uid = addressAndUid.second.toInt()
                        packageName = context.packageManager.getNameForUid(uid)
                        if (isTcp.not()) {
                            DebugLog.logMessage(tag) { "isPackageName uid=$uid packageName=$packageName" }
                        }
                    } ?: continue
                    break
                }
            }
            br.close()
        } catch (e: Exception) {
            DebugLog.logMessageWithError(tag, { e.message }, e)
        }
        return packageName
    }

    /**
     * Wakes looper's blocking accept by connecting to its socket file and writing one byte;
     * write(int) sends only the low 8 bits. If the connection fails, looper is treated as gone:
     * both flags are cleared, which also ends close's polling loop.
     */
    private fun sendWakeSignal() {
        var clientSocket: LocalSocket? = null
        try {
            clientSocket =
                LocalSocket(LocalSocket.SOCKET_STREAM).also {
                    it.connect(
                        LocalSocketAddress(
                            SocketFileProvider.socketFile(appContext).absolutePath,
                            LocalSocketAddress.Namespace.FILESYSTEM
                        )
                    )
                }
            clientSocket.outputStream.write(1111)
        } catch (e: Exception) {
            DebugLog.logError(tag, e)
            running.set(false)
            closing.set(false)
        } finally {
            try {
                clientSocket?.close()
            } catch (e: Exception) {
                DebugLog.logMessageWithError(tag, { "my acl dispatcher" }, e)
            }
        }
    }

    /**
     * On Q and later, ownership means the uid returned by getConnectionOwnerUid equals
     * Process.myUid(). Earlier versions compare the package found in /proc/net with this app's
     * package, looking up remotePort for TCP and localPort for UDP. A result of "" or null never
     * matches, so it counts as foreign.
     */
    private fun isOwnedByApp(
        localIp: String,
        localPort: Int,
        remoteIp: String,
        remotePort: Int,
        isTcp: Boolean
    ): Boolean {
        val remoteAddress = InetSocketAddress(remoteIp, remotePort)
        val localAddress = InetSocketAddress(localIp, localPort)
        var uid: Int? = null
        var ownerPackage: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val connectivity =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            uid =
                connectivity?.getConnectionOwnerUid(
                    if (isTcp) OsConstants.IPPROTO_TCP else OsConstants.IPPROTO_UDP,
                    remoteAddress,
                    localAddress
                )
            DebugLog.logMessage(tag) { "isOurAppPacket2 called get the current connection ($localAddress) -> ($remoteAddress) uid = $uid" }
        } else {
            ownerPackage = findOwnerPackage(appContext, if (isTcp) remotePort else localPort, isTcp)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uid != null && uid == Process.myUid()
        } else {
            ownerPackage == appContext.packageName
        }
    }

    /**
     * The stale socket file is deleted first because binding a filesystem-namespace address fails
     * if the path already exists. The server socket is then built on the bound socket's
     * descriptor.
     */
    suspend fun looper() {
        var clientSocket: LocalSocket? = null
        val serverSocketFile = SocketFileProvider.socketFile(appContext)
        serverSocketFile.delete()
        val serverSocket = LocalSocket().apply {
            bind(
                LocalSocketAddress(
                    serverSocketFile.absolutePath,
                    LocalSocketAddress.Namespace.FILESYSTEM
                )
            )
        }
        try {
            var server = LocalServerSocket(serverSocket.fileDescriptor)
            while (running.get() && isActive) {
                // The previous requester has had its reply. Without a new one, the checks below
                // find no client and wait for the next.
                clientSocket?.close()
                clientSocket = null
                try {
                    // Checking running right after accept lets a wake connection end the loop
                    // instead of being read as a request.
                    clientSocket = server.accept()
                    if (running.get().not()) {
                        break
                    }
                } catch (e: Exception) {
                    DebugLog.logMessage(tag) { "server accept fail with e=${e.message}" }
                    // An EBADF failure while still running rebuilds the server on the same
                    // descriptor after 400 ms. Any other failure leaves clientSocket null, and the
                    // read check below skips the iteration.
                    if (e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true && running.get()) {
                        delay(400L)
                        server = LocalServerSocket(serverSocket.fileDescriptor)
                        continue
                    }
                }
                val input = clientSocket?.inputStream
                // Only a full 20-byte request is decoded. It matches the layout described below. A
                // requester that is gone before it is read counts as a short read.
                if (clientSocket != null && input != null && runCatching { input.read(packetBuffer) }.getOrDefault(-1) == 20) {
                    // The reply 2 tells the requester to shut down. Both flags are then cleared,
                    // and the continue leaves the loop because running is now false.
                    if (closing.get()) {
                        try {
                            DebugLog.logMessage(tag) { "start send tag to tun2socks server" }
                            clientSocket.outputStream?.write(2)
                            DebugLog.logMessage(tag) { "end send tag to tun2socks server" }
                        } catch (e: Exception) {
                            DebugLog.logMessageWithError(
                                tag,
                                { "send close tag to tun2socks error" },
                                e
                            )
                        } finally {
                            running.set(false)
                            closing.set(false)
                        }
                        continue
                    }
                } else {
                    // This compares against the same value the wake signal writes, and it only
                    // logs. The buffer may still hold bytes from an earlier request.
                    if (packetBuffer[0] == 1111.toByte()) DebugLog.logMessage(tag) { "it's time to close all packet dispatching" }
                    continue
                }
                // request layout: local ip (0), local port (4), remote ip (8), remote port (12), tcp flag (16)
                val buf = ByteBuffer.wrap(packetBuffer).order(ByteOrder.BIG_ENDIAN)
                val localIp = buf.getInt(0).run {
                    String.format(
                        Locale.ENGLISH,
                        "%d.%d.%d.%d",
                        (this shr 24 and 0xFF),
                        (this shr 16 and 0xFF),
                        (this shr 8 and 0xFF),
                        (this and 0xFF)
                    )
                }
                val localPort = buf.getShort(4).toInt() and 0xffff
                // Random.nextLong(until = 450) yields 0 to 449, so the pause is 50 to 499 ms.
                // Because the loop is single, every later requester waits behind it.
                delay(50L + Random.nextLong(until = 450L))

                // Taken after the pause, so the logged consumed time covers only decoding and the
                // ownership decision.
                val startTime = System.currentTimeMillis()
                val remoteIp = buf.getInt(8).run {
                    String.format(
                        Locale.ENGLISH,
                        "%d.%d.%d.%d",
                        (this shr 24 and 0xFF),
                        (this shr 16 and 0xFF),
                        (this shr 8 and 0xFF),
                        (this and 0xFF)
                    )
                }
                val remotePort = buf.getShort(12).toInt() and 0xffff
                // Only a flag byte of 1 means TCP. Any other value is handled as UDP.
                val isTcp = buf.get(16).toInt() == 1
                val remoteAddressHash = "$remoteIp$remotePort".hashCode()
                val localAddressHash = "$localIp$localPort".hashCode()
                val (ownedCache, foreignCache) = if (isTcp) tcpOwnedCache to tcpForeignCache else udpOwnedCache to udpForeignCache
                val ownedMappedAddressHash = ownedCache[remoteAddressHash]
                val notOwnedMappedAddressHash = foreignCache[remoteAddressHash]
                // A full lookup runs when the remote is uncached, or when it is cached with a
                // different local hash. Otherwise the cache answers. For example, if a remote hash
                // is in ownedCache with the same local hash, the result is true with no system
                // call.
                val isOurPacket =
                    if (ownedMappedAddressHash == null && notOwnedMappedAddressHash == null ||
                        ownedMappedAddressHash != null && localAddressHash != ownedMappedAddressHash ||
                        notOwnedMappedAddressHash != null && localAddressHash != notOwnedMappedAddressHash
                    ) {
                        isOwnedByApp(localIp, localPort, remoteIp, remotePort, isTcp)
                    } else {
                        ownedMappedAddressHash != null && localAddressHash == ownedMappedAddressHash
                    }
                // Recording the pair lets a repeat of the same local and remote skip the lookup.
                // An older entry for the same remote in the opposite cache is left in place.
                if (isOurPacket) {
                    ownedCache[remoteAddressHash] = localAddressHash
                } else {
                    foreignCache[remoteAddressHash] = localAddressHash
                }
                DebugLog.logMessage(tag) { "cantUseAcl = $cantUseAcl consumed = ${System.currentTimeMillis() - startTime} local($localIp:$localPort) -> remote($remoteIp:$remotePort) ${if (isTcp) "tcp" else "udp"} ${if (isOurPacket) "is" else "isn't"} our ip" }
                // 0 means the connection is this app's and 1 means it is not. Together with 2 from
                // the closing branch, these are the only replies.
                val result = if (isOurPacket) 0 else 1
                // A requester that is gone before its reply costs only its own request.
                runCatching { clientSocket?.outputStream?.write(result) }
            }
            // Reached only when the loop exits normally. The finally block closes the last client
            // and the bound socket on every path.
            server.close()
        } catch (e: Exception) {
            DebugLog.logError(tag, e)
        } finally {
            clientSocket?.close()
            serverSocket.close()
        }
    }
}
