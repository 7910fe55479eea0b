/*
 * Resolves one parsed DNS request and returns the wire reply in a ByteBuffer, reporting the host
 * and three flags back through the caller's mutable Ref holders. A lazy async block holds the
 * remote path: a cache lookup when caching is on, otherwise a forward within ten seconds to one of
 * two SOCKS5 servers picked by the bypass list. The main body checks the opcode and question type
 * first, then either awaits that block or cancels it and answers locally. Any exception ends in a
 * SERVFAIL reply written into the same data buffer.
 */
package app.dns

import app.util.DebugLog
import com.miderex.core.BaseVpnService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import org.xbill.DNS.Message
import org.xbill.DNS.Opcode
import org.xbill.DNS.Rcode
import org.xbill.DNS.Type

/**
 * The Ref parameters act as out-values: host is overwritten with the question name, and isFresh,
 * shouldCache and isBypass tell the caller how to treat the reply.
 */
suspend fun Dns2Socks5Client.resolveCoroutine(
    host: Ref.ObjectRef<String>,
    dnsPacket: Message,
    data: ByteBuffer,
    isFresh: Ref.BooleanRef,
    shouldCache: Ref.BooleanRef,
    isBypass: Ref.BooleanRef
) = supervisorScope {
    // A supervisor scope: a failed forward reaches the catch below instead of failing the scope.

    val remoteResolveAsync = async(Dispatchers.IO, start = CoroutineStart.LAZY) {
        // Nothing here runs until the first await, because the block is started lazily on the IO
        // dispatcher.
        val cachedReply = if (cacheEnabled) resolveHost(host.element, dnsPacket, data) else null
        if (cachedReply != null) {
            // A cached answer is neither fresh nor to be cached again, so both flags are cleared.
            isFresh.element = false
            shouldCache.element = false
            cachedReply
        } else {
            // After 10000 ms withTimeout throws TimeoutCancellationException, which the await
            // below rethrows, so the catch logs a timeout and returns SERVFAIL.
            withTimeout(10_000) {
                // When shouldPad holds, buildPaddedResponse is applied to the same data buffer
                // right before that buffer is forwarded.
                if (shouldPad(dnsPacket)) {
                    val originDomain = dnsPacket.question.name.toString(true)
                    // The bypass server is used only when bypass is enabled and the exact question
                    // name, taken without its trailing dot (for example "a.com"), is in
                    // bypassHosts.
                    val serverAddress = if (BaseVpnService.IS_BYPASS_ENABLED && Dns2Socks5Client.bypassHosts.contains(originDomain)) {
                        usSocks5Server
                    } else {
                        socks5Server
                    }
                    DebugLog.logMessage("dnsdns") { "original remote solving... ${host.element} from ${if (serverAddress == usSocks5Server) 
                        "usSocksServer=$usSocks5Server" else "socksServer" }"
                    }
                    buildPaddedResponse(dnsPacket, data)
                    forward(data, serverAddress)
                } else {
                    // The domain is checked only when the opcode is QUERY and the type is A; anything
                    // else goes to socksServer.
                    val forwardAddress = if (dnsPacket.header.opcode == Opcode.QUERY && dnsPacket.question?.type == Type.A) {
                        val rawDomain = dnsPacket.question.name.toString(true)
                        if (BaseVpnService.IS_BYPASS_ENABLED && Dns2Socks5Client.bypassHosts.contains(rawDomain)) {
                            usSocks5Server
                        } else {
                            socks5Server
                        }
                    } else {
                        socks5Server
                    }
                    forward(data, forwardAddress)
                }
            }
        }
    }

    try {
        // Non-QUERY opcodes skip every local check and are never cached.
        if (dnsPacket.header.opcode != Opcode.QUERY) {
            shouldCache.element = false
            return@supervisorScope remoteResolveAsync.await()
        }

        // host is assigned only after the opcode check, so a non-QUERY request leaves the caller's
        // value unchanged.
        host.element = dnsPacket.question.name.toString(true)

        // Answered locally; the lazy block is cancelled unstarted, or the scope would wait for it.
        if (dnsPacket.question.type == Type.AAAA && !proxy.isEnabled) {
            remoteResolveAsync.cancel()
            data.clear()
            shouldCache.element = false
            val failureReply = Dns2Socks5Client.buildHeader(dnsPacket)
            failureReply.header.rcode = Rcode.SERVFAIL
            // put returns the same buffer, so reply and data are one object; flip sets the limit
            // to the bytes written and the position to zero for reading.
            val reply = data.put(failureReply.toWire())
            reply.flip()
            return@supervisorScope reply
        }
        // Any type other than A, such as MX, goes to the remote path and is not cached.
        if (dnsPacket.question.type != Type.A) {
            shouldCache.element = false
            return@supervisorScope remoteResolveAsync.await()
        }

        DebugLog.logMessage("dnsdns") { "dns 请求是 host: ${host.element}" }

        // 特殊标记域名：直接返回固定地址
        if (host.element.contains("VB2XLIGHTXCOMXY", ignoreCase = true)) {
            // Here the block is cancelled and also joined before data is cleared and reused for
            // the fixed answer.
            remoteResolveAsync.cancelAndJoin()
            data.clear()
            shouldCache.element = false
            return@supervisorScope Dns2Socks5Client.build(dnsPacket, listOf(InetAddress.getByName("172.19.0.3")), null, buffer = data)
        }

        logHost(host.element)
        // isBypass records only membership of the exact name in bypassHosts, whether or not bypass
        // is enabled.
        isBypass.element = Dns2Socks5Client.bypassHosts.contains(host.element)

        // isReady is checked first and hostsSource.matches only when it is false; each branch
        // awaits remoteResolveAsync.
        return@supervisorScope if (isReady()) {
            remoteResolveAsync.await()
        } else if (hostsSource.matches(host.element)) {
            remoteResolveAsync.await()
        } else {
            remoteResolveAsync.await()
        }
    } catch (e: Exception) {
        shouldCache.element = false
        // The remote block is cancelled and joined so it cannot keep writing into data once the
        // failure reply is built there.
        remoteResolveAsync.cancelAndJoin()
        // Timeouts are logged as such, other cancellations are not logged, and every other
        // exception goes to logError.
        if (e is TimeoutCancellationException) {
            DebugLog.logMessage("dnsdns") { "${dnsPacket.question.name.toString(true)} Remote resolving timed out" }
        } else if (e !is CancellationException) {
            if (e is IOException) {
                DebugLog.logError("dnsdns", e)
            } else {
                DebugLog.logError("dnsdns", e)
            }
        }

        // Every failure still yields a reply built from the request header with rcode SERVFAIL.
        data.clear()
        data.put(Dns2Socks5Client.buildHeader(dnsPacket).apply { header.rcode = Rcode.SERVFAIL }.toWire())
        data.flip()
        return@supervisorScope data
    }
}
