/*
 * Periodically checks that DNS lookups on each of the device's networks resolve a freshly built
 * probe name to one fixed address, and invokes a callback when a round finds no match. start
 * launches a coroutine that waits 10 s and then runs looper, which repeats a round every 10 s
 * while the running flag stays true. Each round starts one lazy probe per network, takes the first
 * probe result through select, cancels the rest and checks that result. close clears the flag and,
 * in the caller's scope, cancels and joins the job saved by start.
 */
package app.vpn.dispatch

import android.content.Context
import android.net.Network
import app.util.DebugLog
import app.info.NetworkUtils
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

class DnsGuard(val context: Context) : CoroutineScope {
    /**
     * Set by start and cancelled by close; it stays null if close runs before start.
     */
    private var job: Job? = null

    /**
     * Starts true and is only ever set to false, by close, which ends looper at its next loop
     * check.
     */
    private val running = AtomicBoolean(true)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    fun close(scope: CoroutineScope) {

        DebugLog.logMessage("dnsguard") {
            " dnsguard starting return"
        }

        // The flag is cleared before the cancel so that a round finishing in between sees running
        // false and skips the callback.
        running.set(false)

        scope.launch {
            job?.cancelAndJoin()
            DebugLog.logMessage("dnsguard") {
                " dnsguard job return"
            }
        }
    }

    /**
     * Runs until the flag is false or an exception escapes; exceptions thrown inside a probe are
     * caught there and only count as failures.
     */
    suspend fun looper(onDnsGuardFail: (CoroutineScope) -> Unit) {
        val networks = ArrayList<Network>()
        val answers = ArrayList<InetAddress>()
        var start = 0L


        // compareAndSet(true, true) succeeds only while the flag is true and changes nothing, so
        // it works as a plain read.
        while (running.compareAndSet(true, true)) {
            delay(10 * 1000)

            networks.clear()
            networks.addAll(
                NetworkUtils.getConnectivityManager(context = context)?.allNetworks ?: arrayOf()
            )
            DebugLog.logMessage("dnsguard") {
                " all networks size=${networks.size}"
            }
            // With no network there is nothing to probe: a select without clauses would never return.
            if (networks.isEmpty()) continue

            answers.clear()
            start = System.currentTimeMillis()

            // Captured once, so each probe compares the failure count with the size of this
            // round's network list.
            val networkCount = networks.size

            // A new counter for each round, shared by all of that round's probes.
            val failureCount = AtomicInteger(0)
            // Probe every network lazily; the first probe to finish decides the round
            val allJobs = networks.map {
                GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                    var finalResult: InetAddress? = null
                    val millisStart = System.currentTimeMillis()

                    try {
                        DebugLog.logMessage("dnsguard") {
                            " start find test vpn host on network=$it"
                        }

                        // The random prefix plus the shared counter make each looked-up name
                        // differ from those of earlier lookups.
                        val probeName = "${Random.nextInt(10000)}VB2XLIGHTXCOMXY"

                        // Resolves through this particular network; a lookup failure throws and
                        // takes the same catch path as a missing match.
                        val addresses: Array<InetAddress> = it.getAllByName(probeName + increment())
                        var found: InetAddress? = null
                        addresses.forEach { address ->
                            if (address.hostAddress == "172.19.0.3") {
                                found = address
                            }
                        }
                        // Throwing when no address equals the literal sends a wrong answer down
                        // the same failure path as a failed lookup.
                        val result = found ?: throw IllegalArgumentException("not the correct dns ip")

                        DebugLog.logMessage("dnsguard") {
                            " find test vpn host on network=$it and host=${result.hostName} address=${result.hostAddress}"
                        }

                        finalResult = result
                    } catch (e: Exception) {
                        val errorCount = failureCount.incrementAndGet()

                        // Once every probe has failed, the last one returns null at once so the
                        // round ends. Earlier failures wait instead. For example, with networkCount=3 the
                        // first two failures hold until 30 s after their own start, leaving time
                        // for a success on another network to win the select.
                        if (errorCount >= networkCount) {
                            return@async null
                        }
                        DebugLog.logMessage("dnsguard") {
                            " find test vpn host on network=${it} error time=${
                                System.currentTimeMillis() - start
                            }"
                        }
                        val diff = System.currentTimeMillis() - millisStart
                        val expectedMillis = 30 * 1000L
                        if (diff < expectedMillis) {
                            delay(expectedMillis - diff)
                        }
                    }
                    finalResult
                }
            }

            // Whichever probe completes first supplies the value, so a probe that returns null
            // after its 30 s wait also ends the round with null.
            val maybeDns = select<InetAddress?> {
                allJobs.forEach {
                    it.onAwait {
                        it
                    }
                }
            }

            // The probes still resolving or waiting lose the round.
            allJobs.forEach { it.cancel() }

            // answers holds at most the one winning address, and success below is non-null only
            // when that address matched.
            maybeDns?.also { answers.add(it) }

            val success = answers.firstOrNull {
                it.hostAddress == "172.19.0.3"
            }

            DebugLog.logMessage("dnsguard") {
                "find test dns ${
                    if (success == null) {
                        "fail"
                    } else {
                        "success"
                    }
                } time=${
                    System.currentTimeMillis() - start
                }"
            }

            // Rechecking the flag keeps the callback from firing after close.
            if (success == null && running.get()) {

                DebugLog.logMessage("dnsguard") {
                    " start restore dns guard"
                }

                // The guard itself is handed over as the scope.
                onDnsGuardFail.invoke(this)

                DebugLog.logMessage("dnsguard") {
                    " end restore dns guard"
                }

            }
        }

        DebugLog.logMessage("dnsguard") {
            " dnsguard looper return"
        }
    }

    fun start(onDnsGuardFail: (CoroutineScope) -> Unit) {
        // Any exception escaping looper is logged here and ends the checks for good.
        job = launch(Dispatchers.IO) {
            try {
                delay(10 * 1000)
                looper(onDnsGuardFail)
            } catch (e: Exception) {
                DebugLog.logMessageWithError("dnsguard", {
                    " start job exception"
                }, e)
            }
        }
    }

    companion object {
        private var count = 0

        @Synchronized
        fun increment(): Int {
            count += 1
            return count
        }
    }
}
