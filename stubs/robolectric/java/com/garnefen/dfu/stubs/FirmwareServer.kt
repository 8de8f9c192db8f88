package com.garnefen.dfu.stubs

import com.garnefen.dfu.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the firmware server: an HTTP server on loopback that serves
 * GET /checkVeniceFirmWareOTAVersion, GET /getVeniceFirmwareArray and the files of its catalogue
 * of DfuSe images (DfuImages), with each file's MD5 and size computed from it. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort, which start() points at it, so that
 * BuildConfig.FIRMWARE_API_HOST stays as it is and nothing leaves the machine.
 */
class FirmwareServer(vararg versions: String) : AutoCloseable {
    private class Entry(val id: Int, val version: String, val image: ByteArray)

    private val catalogue = versions.mapIndexed { i, v -> Entry(i + 1, v, DfuImages.image(v)) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Serves files with their last byte changed, so that they no longer match their MD5. */
    @Volatile
    var damageFiles = false

    /** Answers every request with this HTTP status instead, when set. */
    @Volatile
    var failWith: Int? = null

    fun start(): FirmwareServer {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        System.setProperty("http.proxyHost", server.address.address.hostAddress)
        System.setProperty("http.proxyPort", server.address.port.toString())
        return this
    }

    override fun close() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        failWith?.let { return send(exchange, it, ByteArray(0)) }
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val newestFirst = catalogue.sortedWith { a, b -> compareVersions(b.version, a.version) }
        when {
            path == "/checkVeniceFirmWareOTAVersion" -> {
                val asked = query["version"].orEmpty()
                val newer = newestFirst.take(1).filter { compareVersions(it.version, asked) > 0 }
                sendJson(exchange, newer)
            }
            path == "/getVeniceFirmwareArray" -> sendJson(exchange, newestFirst)
            else -> {
                val entry = catalogue.firstOrNull { path == filePath(it) }
                    ?: return send(exchange, 404, ByteArray(0))
                val bytes = entry.image.copyOf()
                if (damageFiles) bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
                send(exchange, 200, bytes)
            }
        }
    }

    private fun sendJson(exchange: HttpExchange, entries: List<Entry>) {
        val data = JSONArray()
        for (e in entries) {
            data.put(JSONObject()
                .put("id", e.id)
                .put("itemPath", "https://files.example:8005" + filePath(e))
                .put("itemVersion", e.version)
                .put("itemMD5Sign", MessageDigest.getInstance("MD5").digest(e.image).joinToString("") { "%02x".format(it) })
                .put("itemCreatTime", "2026-01-%02d 10:00:00".format(e.id))
                .put("fileTotalSize", e.image.size.toString())
                .put("channelNumber", BuildConfig.CHANNEL)
                .put("devicekind", BuildConfig.DEVICE_KIND)
                .put("versionDescription", "Firmware ${e.version}"))
        }
        send(exchange, 200, JSONObject().put("code", 200).put("msg", "ok").put("data", data).toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun filePath(e: Entry) = "/product/download/VENICE_${e.version}.dfu"

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
