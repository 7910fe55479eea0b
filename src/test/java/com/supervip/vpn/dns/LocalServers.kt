package com.supervip.vpn.dns

import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/** The upstream DNS of the tests: Debian's dnsmasq on 127.0.0.1, answering from a hosts file of the test's own. */
class Dnsmasq(hosts: String) : Closeable {
    val port = freePort()
    private val file = File.createTempFile("dns-hosts", ".txt").apply { deleteOnExit(); writeText(hosts) }
    /**
     * Runs in the foreground with an empty config, no resolv.conf and no system hosts, so it
     * answers only from the temp file.
     */
    private val process = ProcessBuilder("dnsmasq", "-k", "-p", "$port", "--listen-address=127.0.0.1", "--bind-interfaces",
        "--no-resolv", "--no-hosts", "--addn-hosts=$file", "-C", "/dev/null", "--pid-file=", "--user=root")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).startOwned()
    val address = "127.0.0.1:$port"

    /**
     * Any reply, even REFUSED, makes the query succeed; only a timeout keeps the wait going.
     */
    init { until { runCatching { query(port, "localhost", timeout = 1) }.isSuccess } }

    /** Rewrites the hosts file to "ip name" and waits until dnsmasq answers from it (SIGHUP rereads it). */
    fun set(ip: String, name: String) {
        file.writeText("$ip $name\n")
        // Waits for the kill command itself; the reread happens later in dnsmasq.
        ProcessBuilder("kill", "-HUP", "${process.pid()}").start().waitFor()
        // dnsmasq rereads the file on its own time, so the helper waits until it answers with the
        // new address.
        until { query(port, name).ip() == ip }
    }

    override fun close() { process.destroy(); process.waitFor() }
}

/** The VPN server of the tests: Debian's microsocks on 127.0.0.1; it logs each client connection. */
class Microsocks : Closeable {
    val port = freePort()
    private val log = File.createTempFile("microsocks", ".log").apply { deleteOnExit() }
    /**
     * Output goes to the log file that connections reads.
     */
    private val process = ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "$port")
        .redirectErrorStream(true).redirectOutput(log).startOwned()

    /**
     * Ready once a TCP connect to the port succeeds.
     */
    init { until { runCatching { Socket("127.0.0.1", port).close() }.isSuccess } }

    /** The lines "client[..] 127.0.0.1: connected to <host:port>" it logged. */
    fun connections() = log.readLines().filter { "connected to" in it }

    override fun close() { process.destroy(); process.waitFor() }
}

/** Starts the process, to be ended at the JVM's exit at the latest (a failed test must not leave it running). */
private fun ProcessBuilder.startOwned() = start().also { Runtime.getRuntime().addShutdownHook(Thread(it::destroy)) }

/**
 * Binds port 0 so the OS picks a port, then closes it for the server to bind.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * The trailing dot makes the name absolute, so no search suffix is added; the timeout is in
 * seconds.
 */
fun query(port: Int, name: String, type: Int = Type.A, timeout: Long = 5): Message =
    SimpleResolver("127.0.0.1").apply { setPort(port); setTimeout(Duration.ofSeconds(timeout)) }
        .send(Message.newQuery(Record.newRecord(Name.fromString("$name."), type, DClass.IN)))

/**
 * Text of the first A record's address, or null when the answer holds none, as for REFUSED or
 * SERVFAIL.
 */
fun Message.ip() = getSection(Section.ANSWER).filterIsInstance<ARecord>().firstOrNull()?.address?.hostAddress

/** Polls an outside process. */
fun until(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        // The deadline is checked only after a false condition, so a condition true on the first
        // call returns even with seconds = 0; otherwise it throws IllegalStateException("timed
        // out") and polls every 50 ms.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
