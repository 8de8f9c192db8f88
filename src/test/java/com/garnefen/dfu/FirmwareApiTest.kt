/*
 * Exercises FirmwareApi against a loopback HttpServer that the JVM's HTTP proxy properties point
 * at, so requests for BuildConfig.FIRMWARE_API_HOST land on it. The handler answers every path
 * with the current status and body fields, which each test sets before calling the API. The tests
 * cover how download URLs are rewritten, how the JSON code field outranks the data array, and how
 * an HTTP error status becomes an IOException.
 */
package com.garnefen.dfu

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareApiTest {
    private val api = FirmwareApi(BuildConfig.FIRMWARE_API_HOST)
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var status = 200
    private var body = ""

    @Before
    fun serve() {
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("http.proxyHost", server.address.address.hostAddress)
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    /**
     * Clearing the proxy properties keeps later tests in the same JVM from being sent to this
     * stopped server.
     */
    @After
    fun stop() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    @Test
    fun downloadUrlsAreMovedToTheConfiguredHost() {
        val host = BuildConfig.FIRMWARE_API_HOST
        assertEquals("$host/a.dfu", api.normalizeDownloadUrl("a.dfu"))
        assertEquals("$host/p/a.dfu", api.normalizeDownloadUrl("/p/a.dfu"))
        // The scheme, host and port are dropped, and the path and query are kept on the configured
        // host.
        assertEquals("$host/p/a.dfu?k=v", api.normalizeDownloadUrl("https://files.example:8005/p/a.dfu?k=v"))
        assertEquals("https://firmware-api.example/a.dfu", api.normalizeDownloadUrl("https://firmware-api.example/a.dfu"))
    }

    @Test
    fun theBodyCodeDecidesBeforeTheData() {
        val entry = """{"itemPath":"/a.dfu","itemVersion":"2.0","fileTotalSize":"2048","language":null}"""
        body = """{"code":500,"msg":"busy","data":[$entry]}"""
        // A body code of 500 gives no update and an empty list, even though data holds an entry.
        assertNull(api.checkOtaUpdate("1.0", "K"))
        assertEquals(emptyList<FirmwareInfo>(), api.getFirmwareArray("aoc"))

        body = """{"code":200,"data":[]}"""
        assertNull(api.checkOtaUpdate("1.0", "K"))

        body = """{"code":200,"data":[$entry]}"""
        val info = api.checkOtaUpdate("1.0", "K")!!
        assertEquals("2.0", info.itemVersion)
        // fileTotalSize arrives as the JSON string "2048" and is read as a Long. A JSON null
        // language comes back as Kotlin null.
        assertEquals(2048L, info.fileTotalSize)
        assertNull(info.language)
        assertEquals(listOf(info), api.getFirmwareArray("aoc"))
    }

    @Test
    fun httpErrorsThrow() {
        status = 503
        try {
            api.checkOtaUpdate("1.0", "K")
            fail("no error")
        } catch (e: IOException) {
            assertTrue(e.message, e.message!!.startsWith("HTTP 503 from ${BuildConfig.FIRMWARE_API_HOST}/checkVeniceFirmWareOTAVersion?version=1.0&modeName=K"))
        }
    }
}
