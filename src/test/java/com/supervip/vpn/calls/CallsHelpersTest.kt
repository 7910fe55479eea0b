/*
 * Plain JVM tests without the Robolectric runner: the escaper's output, the object pool's reuse,
 * and the URL ApiService builds, checked against a local HTTP server.
 */
package com.supervip.vpn.calls

import app.network.api.ApiService
import app.util.ObjectPool
import app.util.StringEscaper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import retrofit2.Retrofit
import java.net.InetSocketAddress

/** The plain helpers (escaper, pool) and ApiService as retrofit builds it. */
class CallsHelpersTest {

    @Test
    fun escaperShieldsSeparatorsAndQuotes() {
        // Each item gets a backslash before spaces, quotes and backslashes, then the items are
        // joined with single spaces.
        assertEquals("""a\ b it\'s \"q\\ c""", StringEscaper.instance.escape(listOf("a b", "it's", "\"q\\", "c")))
        assertEquals("", StringEscaper.instance.escape(null))
    }

    @Test
    fun poolHandsOutPrefilledThenNewAndTakesBackRecycled() {
        var made = 0
        val pool = object : ObjectPool<IntArray>(2) {
            override fun create() = IntArray(1).also { made++ }
        }
        val first = pool.obtain()
        pool.obtain()
        // With pool size 2, two obtains bring made to 2; a third obtain creates one more.
        assertEquals(2, made)
        pool.obtain()
        assertEquals(3, made)
        // A null recycle is ignored; the recycled array is the next one handed out, and the one
        // after it is new.
        pool.recycle(null)
        pool.recycle(first)
        assertSame(first, pool.obtain())
        assertNotSame(first, pool.obtain())
        assertEquals(4, made)
    }

    @Test
    fun apiServiceRequestsTheGivenUrlWithItsQuery() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var asked: String? = null
        // A 204 with length -1 answers with no body.
        server.createContext("/") { ex -> asked = ex.requestURI.toString(); ex.sendResponseHeaders(204, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/"
            val api = Retrofit.Builder().baseUrl(base).build().create(ApiService::class.java)
            val response = runBlocking { api.request("check", 42L, "list") }
            assertEquals(204, response.code())
            assertEquals("/check?t=42&block=list", asked)
        } finally {
            server.stop(0)
        }
    }
}
