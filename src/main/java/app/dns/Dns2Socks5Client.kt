/*
 * Runs a local UDP DNS server that answers each query from an in-memory cache or by forwarding it
 * through a SOCKS5 address, using the encoding and decoding supplied by RemoteDns. start binds a
 * non-blocking DatagramChannel and registers it with ChannelMonitor, whose read callback hands
 * each datagram to handlePacket. handlePacket receives the datagram into a pooled buffer, resolves
 * it in its own coroutine and sends the reply back to the sender. Forwarded replies fill per-host
 * address and alias maps keyed by host plus proxy name; entries older than 40 minutes go to a
 * refresh queue that a background loop drains, and entries older than an hour are ignored. The
 * running flag gates packet handling, refreshing and sending, and shutdown clears it before
 * closing the channels, dispatchers and pool.
 */
package app.dns

import android.text.TextUtils
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import app.util.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import java.io.Closeable
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.CNAMERecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * getHost and insertHost read and write an external host table keyed by host and proxy name, and
 * are called only while useLocalResolver is set; socks5Server takes client queries, and
 * usSocks5Server takes background refreshes of bypassHosts names while bypass is enabled.
 */
class Dns2Socks5Client(localResolver: suspend (String) -> Array<InetAddress>, private val remoteDns: RemoteDns, internal val socks5Server: SocketAddress,
                       internal val usSocks5Server: SocketAddress, internal val hostsSource: HostsSource, private var hostLookup: Regex?,
                       internal var proxy: Proxy,
                       private var getHost: (String, String) -> List<String>?,
                       private var insertHost: (String, String, List<String>) -> Unit,
                       internal val logHost: (String) -> Unit
                          ) : CoroutineScope {
    /**
     * Only setReady and isReady touch this flag; nothing here consults it.
     */
    private var ready = false

    companion object {
        /**
         * Compared against A-record owner names rendered without the trailing dot, so entries
         * carry no trailing dot either.
         */
        internal val bypassHosts = hashSetOf("www.googletagservices.com", "pagead2.googlesyndication.com", "pagead2.googleadservices.com", "googleads.g.doubleclick.net", "lh3.googleadsserving.cn", "tpc.googlesyndication.com", "www.google-analytics.com")
        /**
         * Shared by every instance through the companion object; addresses are only ever added
         * here, never removed.
         */
        private val resolvedBypassIps = ConcurrentHashMap.newKeySet<String>()

        /**
         * The buffer must already be cleared, or positioned where writing should start, and must
         * have room for the whole message, since ByteBuffer.put throws on overflow; the same
         * buffer comes back flipped, ready to read or send. A null cnames list is treated as
         * empty.
         */
        fun build(request: Message, ips: Iterable<InetAddress>, cnames: List<String>? = listOf(), ttl: Long = 2400L, buffer: ByteBuffer): ByteBuffer {
            val packet = buildMessage(request, ips, cnames ?: listOf(), ttl)

            return buffer.put(packet).apply { flip() }
        }

        private fun buildMessage(request: Message, ips: Iterable<InetAddress>, cnames: List<String>, ttl: Long): ByteArray {
            val response = buildHeader(request)

            response.header.setFlag(Flags.RA.toInt())

            // An address that is neither IPv4 nor IPv6 makes error throw IllegalStateException, so
            // the whole reply fails rather than being returned partially built.
            for (ip in ips) {
                val domain = response.question.name

                val record = when (ip) {
                    is Inet4Address -> ARecord(domain, DClass.IN, ttl, ip)
                    is Inet6Address -> AAAARecord(domain, DClass.IN, ttl, ip)
                    else -> error("Unsupported address $ip")
                }

                response.addRecord(record, Section.ANSWER)

                // Every answer record is written twice.
                val repeated = when (ip) {
                    is Inet4Address -> ARecord(response.question.name, DClass.IN, ttl, ip)
                    is Inet6Address -> AAAARecord(response.question.name, DClass.IN, ttl, ip)
                    else -> error("Unsupported address $ip")
                }

                response.addRecord(repeated, Section.ANSWER)
            }

            // CNAME records follow all address records, and each points from the question name to
            // the alias; aliases stored by cacheDnsResponse keep their trailing dot, so
            // Name.fromString reads them as absolute names.
            for (cname in cnames) {
                response.addRecord(CNAMERecord(response.question.name, DClass.IN, ttl, Name.fromString(cname)), Section.ANSWER)
                response.addRecord(CNAMERecord(response.question.name, DClass.IN, ttl, Name.fromString(cname)), Section.ANSWER)
            }

            return response.toWire()
        }

        /**
         * The reply keeps the request's ID so the client can match it, sets QR to mark it as a
         * response, copies RD, and copies the question when there is one.
         */
        internal fun buildHeader(request: Message): Message {
            val header = request.header

            val response = Message(header.id)

            response.header.setFlag(Flags.QR.toInt())

            if(request.header.getFlag(Flags.RD.toInt()))
                response.header.setFlag(Flags.RD.toInt())

            // AD is set whenever the client did not set CD.
            if(!request.header.getFlag(Flags.CD.toInt()))
                response.header.setFlag(Flags.AD.toInt())

            val question = request.question
            if (question != null) {
                response.addRecord(question, Section.QUESTION)
            }

            return response
        }
    }

    fun setProxy(proxy: Proxy) {
        this.proxy = proxy
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isReady(): Boolean {
        return ready
    }
    /**
     * The listening channel; start sets it after registering it, and shutdown closes it.
     */
    private var channel: DatagramChannel? = null
    private var useLocalResolver = false
    /**
     * Cleared only by shutdown; handlePacket, the refresh loop and reply send loops all check it,
     * so work stops once it is false.
     */
    private var running = true
    /**
     * forward opens a TCP SocketChannel while this is true and a DatagramChannel otherwise.
     */
    private var useTcp = true
    internal var cacheEnabled = true

    internal val monitor = ChannelMonitor()

    /**
     * Jobs of in-flight client queries; finished ones are pruned on each new packet, and shutdown
     * cancels and joins the rest.
     */
    private val packetJobs = ConcurrentLinkedQueue<Job>()

    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val bufferPoolLazy = lazy { BufferPool() }
    private val bufferPool: BufferPool
        get() = bufferPoolLazy.value

    /**
     * Maps the hash of host plus proxy name to IPv4 strings; for example host "a.b" with proxy
     * name "p" uses "a.bp".hashCode(), and a null name appends "null".
     */
    private val hostIps = ConcurrentHashMap<Int, List<String>>()
    /**
     * Milliseconds of the last fresh caching for a key; a missing entry counts as "now", so such a
     * key is neither expired nor due for refresh.
     */
    private val hostUpdateTimes = ConcurrentHashMap<Int, Long>()
    private val cnameAliases = ConcurrentHashMap<Int, List<String>>()
    /**
     * Hosts waiting for a background refresh; the same host can be queued again on each cache hit
     * until its fresh reply updates hostUpdateTimes.
     */
    private val refreshQueue = ConcurrentLinkedQueue<String>()

    init {
        // These values are built and then discarded.
        emptyList<String>()
        listOf(Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L), Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L),
            Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN, 120L))
        LinkedHashSet<String>()
    }

    private val selectorDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // A new Job is attached on every access.
    override val coroutineContext: CoroutineContext
        get() = dispatcher + Job()

    /**
     * running is cleared right away, before any await, so new packets and refreshes stop at once;
     * the rest runs in the given scope. The monitor is closed and joined before its dispatcher
     * closes, packet jobs are joined before the pool is cleared so their releases land first, and
     * the pool is cleared last.
     */
    fun shutdown(scope: CoroutineScope) {
        running = false
        scope.launch {
            selectorDispatcher.cancel()
            monitor.close(selectorDispatcher).join()
            selectorDispatcher.close()
            channel?.close()
            packetJobs.forEach { it.cancelAndJoin() }
            this@Dns2Socks5Client.coroutineContext[Job]?.cancelAndJoin()
            dispatcher.close()
            bufferPool.clear()
            DebugLog.logMessage("dns2socks5client") {"shutdown"}
        }
    }

    /**
     * Reads A and CNAME answers from a reply and stores them under the host plus proxy key. fresh
     * marks a reply just fetched from upstream: only then are aliases kept and the update time
     * stamped, which restarts the 40-minute refresh and one-hour expiry clocks.
     */
    private fun cacheDnsResponse(host: String, reply: ByteBuffer, fresh: Boolean) {
        val dhost = StringBuilder(host)
        val cacheKey = dhost.append(proxy.name).toString().hashCode()
        val ips = mutableListOf<String>()
        val alias = mutableListOf<String>()

        try {
            // Moves the unread bytes to index 0 and makes them the readable range. Example:
            // position 2 and limit 10 become position 0 and limit 8. Parsing reads a duplicate, so
            // reply stays readable to be sent afterwards.
            reply.compact().flip()
            val answers = Message(reply.duplicate()).getSection(Section.ANSWER)
            for(record in answers){
                when (record) {
                    is ARecord -> {
                        val addr = record.address
                        val hostname = record.name?.toString(true)
                        // Duplicate addresses, such as the doubled records build writes, are kept
                        // only once; AAAA answers are not cached.
                        if (addr != null && ips.find {it == addr.hostAddress} == null) {
                            ips.add(addr.hostAddress)
                        }
                        if(BaseVpnService.isBypassEnabled()){
                            if (hostname != null && bypassHosts.find { it == hostname } != null) {
                                if (addr != null) resolvedBypassIps.add(addr.hostAddress)
                            }
                        }
                    }
                    is CNAMERecord -> {
                        // Aliases are recorded only for replies flagged fresh.
                        if (fresh) {
                            val realName = record.target.toString(false)
                            alias.add(realName)
                        }
                    }
                }
            }
            // A reply with no IPv4 answer leaves every map untouched, aliases included, so an
            // earlier cached entry survives.
            if (ips.isNotEmpty()) {
                if (alias.isNotEmpty()) cnameAliases[cacheKey] = alias
                hostIps[cacheKey] = ips
                if (fresh) {
                    DebugLog.logMessage("dnsdns") {"${proxy.name} refresh $host's dns cacheips=${ips.joinToString { it }}"}
                    hostUpdateTimes[cacheKey] = System.currentTimeMillis()
                }
                if(useLocalResolver) {
                    insertHost(host, proxy.name ?: "", ips)
                }
            }
        } catch (e: Exception) {
            // Parse or insert failures are only logged, so a bad reply still reaches the client;
            // bypass addresses found before the failure stay recorded.
            DebugLog.logMessageWithError("dnsdns", { "cache dns response failed" }, e)
        }
    }

    /**
     * Returns as soon as the loop is launched. The loop sleeps one second whenever the queue is
     * empty, and otherwise starts one IO coroutine per host without waiting for it to finish.
     */
    private suspend fun drainLoop() {
        GlobalScope.launch(dispatcher) {
            while (running) {
                val host = refreshQueue.poll()
                if (host == null) {
                    delay(1000)
                    continue
                }
                GlobalScope.launch(Dispatchers.IO) {
                    // The pooled buffer carries the query out and the reply back, because forward
                    // returns the buffer it was given.
                    var buffer = bufferPool.acquire()
                    try {
                        buffer = withTimeout(10000L) {
                            buffer.put(Message.newQuery(Record.newRecord(Name.fromString("$host."), Type.A, DClass.IN, 2400L)).toWire()).flip()
                            // A background refresh for a bypass host goes to usSocks5Server only
                            // while bypass is enabled; every other host goes to socks5Server.
                            val address = if (bypassHosts.contains(host) && BaseVpnService.isBypassEnabled()) usSocks5Server else socks5Server
                            forward(buffer, address)
                        }
                        cacheDnsResponse(host, buffer, true)
                    } catch (e: Exception) {
                        DebugLog.logMessage("dnsdns") {"$host refresh fail for ${e.message}"}
                        // A failed or timed-out refresh puts the host back on the queue, so it is
                        // retried on a later pass.
                        refreshQueue.add(host)
                    } finally {
                        bufferPool.release(buffer)
                    }
                }
            }
        }
    }

    /**
     * Called from the monitor's read callback. The buffer is flipped so the datagram reads from
     * position 0; resolution and sending then run on Dispatchers.IO so the monitor thread is not
     * blocked.
     */
    private fun handlePacket(channel: DatagramChannel) {
        if(!running) return

        val buffer = bufferPool.acquire()
        val packetAddr = channel.receive(buffer)
        buffer.flip()

        // Pruning here keeps the queue from growing with finished jobs between shutdowns.
        packetJobs.removeAll { !it.isActive }

        DebugLog.logMessage("dnsdns") {"handle packet size is ${packetJobs.size}"}

        val handle = launch(Dispatchers.IO) {
            var dnsResponse:ByteBuffer? = null
            try {
                dnsResponse = resolve(buffer)
            }catch(e:Exception){
                DebugLog.logMessageWithError("dnsdns", { "resolve failed" }, e)
            }
            if (dnsResponse == null) {
                bufferPool.release(buffer)
                return@launch
            }

            // The bytes still to send; for example a reply with position 0 and limit 48 must have
            // all 48 bytes go out.
            val length = dnsResponse.limit() - dnsResponse.position()
            DebugLog.logMessage("dnsdns") {"reply size $length"}

            var sent = 0
            // A non-blocking DatagramChannel.send writes the whole datagram or returns 0; a zero
            // or a thrown exception leaves sent short, so the loop waits for OP_WRITE and retries,
            // and it ends early only if running goes false.
            while (running) {
                var sentNothing = false
                try {
                    var sz = channel.send(dnsResponse, packetAddr)
                    sent += sz
                    sentNothing = sz <= 0
                }catch(e:Exception){
                    DebugLog.logError("dnsdns", e)
                }
                if (!sentNothing && sent >= length) break

                monitor.await(channel, SelectionKey.OP_WRITE)
            }

            // forward and resolveHost write into and return the buffer they receive, so releasing
            // the reply returns the buffer acquired for this packet.
            bufferPool.release(dnsResponse)
        }

        packetJobs.add(handle)
    }

    /**
     * Records bypass-host addresses from the reply's A answers, then rewrites the parsed message
     * into the same buffer. The rewrite is needed because Message(buffer) consumes the buffer;
     * afterwards position is 0 and limit is the message length, so the caller's reference can
     * still be sent.
     */
    private fun collectBypassIps(buffer: ByteBuffer): ByteBuffer {
        buffer.compact().flip()
        val reply = Message(buffer)
        val bypassIps = mutableListOf<String>()
        var hostname = ""
        for (record in reply.getSection(Section.ANSWER)) {
            if(record is ARecord) {
                val hname = record.name?.toString(true);
                hostname = hname ?: ""

                if (BaseVpnService.isBypassEnabled() && (hname != null) && bypassHosts.find { it == hname } != null) {
                    val address = record.address
                    if (address != null) {
                        resolvedBypassIps.add(address.hostAddress)
                        bypassIps.add(address.hostAddress)
                    }
                }
            }
        }

        DebugLog.logMessage("dnsdns") { "$hostname alias $bypassIps"}
        buffer.clear();
        buffer.put(reply.toWire()).flip()
        return buffer
    }

    /**
     * Tries the cache and other strategies through resolveCoroutine, then stores the result in the
     * cache and records bypass addresses as needed. Caching must come first: it parses a duplicate
     * and leaves the reply readable, while collectBypassIps then rebuilds the buffer in place.
     */
    private suspend fun resolve(buffer: ByteBuffer): ByteBuffer {
        val request:Message
        try{
            request = Message(buffer)
        }catch (e:IOException) {
            DebugLog.logMessageWithError("dnsdns", { "invalid dns request" }, e)
            // A datagram that does not parse as DNS is passed upstream as-is, and its upstream
            // reply is returned unchanged.
            return forward(buffer, socks5Server)
        }
        // The Ref holders let resolveCoroutine report the host, freshness, caching and bypass
        // decisions back to this method; the host is the question name without its trailing dot,
        // or empty when there is no question.
        val host = Ref.ObjectRef<String>().apply { element = request.question?.name?.toString(true) ?: "" }
        val fresh = Ref.BooleanRef().apply { element = true }
        val shouldCache = Ref.BooleanRef().apply { element = true }
        val bypass = Ref.BooleanRef()

        // Replies built from the cache or locally clear shouldCache, so they are not cached again.
        val reply = resolveCoroutine(host, request, buffer, fresh, shouldCache, bypass)
        if (cacheEnabled && shouldCache.element)
            cacheDnsResponse(host.element, reply, fresh.element)
        if(BaseVpnService.isBypassEnabled() && bypass.element) collectBypassIps(reply)
        return reply
    }

    /**
     * Returns a reply built from cached addresses, or null on an empty host or a miss. A non-null
     * buffer is overwritten with the reply; a null one takes a buffer from the pool.
     */
    internal fun resolveHost(host:String, request:Message, buffer: ByteBuffer?): ByteBuffer? {
        if (TextUtils.isEmpty(host)) return null

        val ds = StringBuilder(host)
        val cacheKey = ds.append(proxy.name).toString().hashCode()
        var ips: List<String>? = hostIps[cacheKey]
        // The one-hour limit: a key stamped 70 minutes ago counts as expired, so its cached
        // addresses are dropped; one stamped 45 minutes ago is still served.
        val expired = System.currentTimeMillis() - (hostUpdateTimes[cacheKey] ?: System.currentTimeMillis()) > 1000 * 60 * 60 * 1

        if (ips != null && expired) {
            ips = null
        }

        val needsRefresh = System.currentTimeMillis() - (hostUpdateTimes[cacheKey] ?: System.currentTimeMillis()) > 1000 * 60 * 40 * 1
        if (ips == null) {
            // After a miss or expiry, only the local resolver can supply addresses; blank entries
            // from getHost are dropped, and otherwise the list is empty.
            ips = if (useLocalResolver) {
                getHost(host, proxy.name ?: "")?.filter { it.trim().isNotEmpty() }
            } else {
                listOf<String>()
            }
        }

        ips = ips?: listOf<String>()

        val domainsrealkey = StringBuilder(host)
        // The result is written back even when empty; on the next lookup the expiry check clears
        // an old empty entry again.
        hostIps[domainsrealkey.append(proxy.name).toString().hashCode()] = ips
        System.currentTimeMillis()

        // The cached strings are IP literals, so getByName parses them without a network lookup.
        val addresses = ips.map { InetAddress.getByName(it) }

        if (addresses.isNotEmpty())
            DebugLog.logMessage("dnsdns") {"find $host's dns response in ${proxy.name}'s memory cache ips = ${ips.joinToString { it }} alias = ${cnameAliases[(host + proxy.name).hashCode()]}"}

        return if (addresses.isNotEmpty()) {
            if (needsRefresh) refreshQueue.add(host)

            // The request bytes were already parsed into request, so the reply can overwrite them.
            buffer?.clear()

            build(request, addresses, cnameAliases[cacheKey], buffer = buffer ?: bufferPool.acquire())
        } else {
            null
        }
    }

    /**
     * Sends the query in buffer to address over TCP or UDP and returns the same buffer holding the
     * decoded reply. channel.use closes the socket on every exit, including exceptions and the
     * cancellation withTimeout causes.
     */
    internal suspend fun forward(buffer: ByteBuffer, address: SocketAddress): ByteBuffer {
        // Rewinds so the whole query is read from its start; parsing it into a Message earlier
        // moves the position.
        buffer.position(0)

        val channel: Closeable = if (useTcp) SocketChannel.open() else DatagramChannel.open()
        channel.use {
            when (channel) {
                is SocketChannel -> {
                    channel.configureBlocking(false)
                    channel.connect(address)
                    val request = remoteDns.encodeTcpRequest(buffer)

                    while (!channel.finishConnect())
                        monitor.await(channel, SelectionKey.OP_CONNECT)

                    // SocketChannel.write never returns a negative value, so this loop ends only
                    // once request has no bytes left, waiting for writability after each partial
                    // write.
                    while (channel.write(request) >= 0 && request.hasRemaining())
                        monitor.await(channel, SelectionKey.OP_WRITE)

                    // The greeting has been written and the query lives on in request, so the same
                    // buffer now receives the reply; the rest of request follows each SOCKS5 reply.
                    buffer.clear()

                    // readTcpResponse gets callbacks to read, to wait for readability and to flush
                    // request again, so the exchange stays non-blocking.
                    remoteDns.readTcpResponse(buffer, { channel.read(it) }, { monitor.await(channel, SelectionKey.OP_READ) }, request) {
                        while (channel.write(request) >= 0 && request.hasRemaining()) monitor.await(channel, SelectionKey.OP_WRITE)
                    }
                }
                is DatagramChannel -> {
                    channel.configureBlocking(false)
                    monitor.await(channel, SelectionKey.OP_WRITE)

                    // check throws IllegalStateException if the non-blocking send wrote nothing,
                    // so a full socket buffer fails the query rather than waiting.
                    check(channel.send(remoteDns.encodeUdpRequest(buffer), address) > 0)
                    buffer.clear()

                    while(isActive){
                        monitor.await(channel, SelectionKey.OP_READ)
                        val fromAddr = channel.receive(buffer)
                        // Datagrams from any other source are dropped and the buffer is cleared
                        // for the next one; equality is SocketAddress.equals, so both host and
                        // port must match.
                        if(fromAddr == address) break
                        buffer.clear()
                    }

                    buffer.flip()

                    remoteDns.decodeUdpResponse(buffer)
                }
            }
        }

        return buffer
    }

    // Padding is never requested at present.
    internal fun shouldPad(request: Message): Boolean {
        return false
    }

    /**
     * Appends between 20 and 79 extra copies of the question, since nextInt(60) gives 0 to 59, and
     * modifies request itself.
     */
    internal fun buildPaddedResponse(request: Message, buffer: ByteBuffer): ByteBuffer {
        var repeat = 20 + Random.nextInt(60)
        while (repeat-- > 0) {
            val q = request.question
            request.addRecord(Record.newRecord(q.name, Type.A, DClass.IN, 120), Section.QUESTION)
        }

        // toWire is given a 512-byte maximum, so the padded message stops at that size.
        val padded = request.toWire(512)

        DebugLog.logMessage("dnsdns") { "padded ${padded.size}"}

        buffer.clear()
        buffer.put(padded).flip()

        return buffer
    }

    /**
     * Starts the refresh loop only when caching is on. The channel is made non-blocking before it
     * is registered with the monitor.
     */
    suspend fun start(addr: SocketAddress) {
        if (cacheEnabled)
            drainLoop()

        val dc = DatagramChannel.open()
        DebugLog.logMessage("dnsdns") { "start"}
        dc.configureBlocking(false)
        // Address reuse takes effect only when set before bind, which allows rebinding the same
        // address straight after a previous client closes.
        dc.socket().reuseAddress = true
        dc.socket().bind(addr)
        monitor.register(dc, SelectionKey.OP_READ) { handlePacket(dc) }
        channel = dc
    }

}
