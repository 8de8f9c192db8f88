/*
 * Talks to a firmware server through HttpURLConnection GET requests rooted at host. checkOtaUpdate
 * and getFirmwareArray build a query URL and pass it to httpGet for a parsed JSON object. They
 * accept the reply only when its code field is 200 and turn entries of its data array into
 * FirmwareInfo. normalizeDownloadUrl maps a returned path onto host, and downloadFirmware streams
 * a URL to a file while hashing it. HTTP status failures surface as IOException, while a non-200
 * code in the body gives null or an empty list.
 */
package com.garnefen.dfu

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * Firmware HTTP API client.
 *
 * Provides two APIs:
 * 1. checkOtaUpdate  — GET /checkVeniceFirmWareOTAVersion
 * 2. getFirmwareArray — GET /getVeniceFirmwareArray
 *
 * Plus a download helper (streams to a local file, returns its MD5).
 */
class FirmwareApi(private val host: String) {

    companion object {
        private const val TAG = "OkraDfu.Api"
        /**
         * These are milliseconds, as HttpURLConnection expects; downloadFirmware uses its own
         * 60-second read timeout instead of READ_TIMEOUT.
         */
        private const val CONNECT_TIMEOUT = 15_000
        private const val READ_TIMEOUT    = 15_000
    }

    /**
     * Check for firmware updates.
     */
    @Throws(IOException::class, JSONException::class)
    fun checkOtaUpdate(
        currentVersion: String,
        devicekind: String,
        bootloaderVersion: String? = null,
        productType: String? = null,
    ): FirmwareInfo? {
        val url = buildString {
            append("$host/checkVeniceFirmWareOTAVersion")
            append("?version=$currentVersion")
            append("&modeName=$devicekind")
            // Null or blank optional values are left out of the query entirely.
            if (!bootloaderVersion.isNullOrBlank()) append("&bootloaderVersion=$bootloaderVersion")
            if (!productType.isNullOrBlank())       append("&productType=$productType")
        }
        Log.d(TAG, "checkOtaUpdate → $url")
        val json = httpGet(url)
        // A missing code reads as 0, so it is treated like any other failure code.
        val code = json.optInt("code", 0)
        if (code != 200) { Log.w(TAG, "checkOtaUpdate code=$code msg=${json.optString("msg")}"); return null }
        val dataArr = json.optJSONArray("data") ?: return null
        // Only the first data entry is returned, even if the server sends several.
        return if (dataArr.length() == 0) null else FirmwareInfo.fromJson(dataArr.getJSONObject(0))
    }

    /**
     * Get the firmware array for a channel.
     */
    @Throws(IOException::class, JSONException::class)
    fun getFirmwareArray(
        channel: String,
        currentVersion: String = "0.0.0",
        language: String? = null,
    ): List<FirmwareInfo> {
        val url = buildString {
            append("$host/getVeniceFirmwareArray")
            append("?cn=$channel")
            append("&version=$currentVersion")
            if (!language.isNullOrBlank()) append("&language=$language")
        }
        Log.d(TAG, "getFirmwareArray → $url")
        val json = httpGet(url)
        // Unlike checkOtaUpdate, a failure here is not logged and yields an empty list rather than
        // null.
        if (json.optInt("code", 0) != 200) return emptyList()
        val dataArr = json.optJSONArray("data") ?: return emptyList()
        // The order of the data array is kept; an entry that is not a JSON object makes
        // getJSONObject throw JSONException.
        return (0 until dataArr.length()).map { FirmwareInfo.fromJson(dataArr.getJSONObject(it)) }
    }

    /**
     * Convert a download URL to use the configured host; relative paths are prefixed with host.
     *
     * From API:  https://files.example:8005/product/download/xxx.dfu
     * Becomes:   https://{host}/product/download/xxx.dfu
     */
    @Throws(URISyntaxException::class)
    fun normalizeDownloadUrl(rawPath: String): String {
        if (!rawPath.startsWith("http://") && !rawPath.startsWith("https://")) {
            return "$host${if (rawPath.startsWith("/")) "" else "/"}$rawPath"
        }
        val src = URI(rawPath)
        val dst = URI(host)
        // A URL already on host's host and port is returned unchanged, including any user info.
        if (src.host == dst.host && src.port == dst.port) return rawPath
        val rewritten = URI(dst.scheme, null, dst.host, dst.port,
            src.path, src.query, src.fragment)
        Log.d(TAG, "normalizeDownloadUrl: $rawPath → $rewritten")
        return rewritten.toString()
    }

    /**
     * Download a firmware file.
     *
     * @param downloadUrl  Full URL
     * @param destFile     Local file to write to
     * @param listener     Optional progress callback; total is -1 when unknown
     * @return MD5 hex string of the downloaded file
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadFirmware(
        downloadUrl: String,
        destFile: File,
        listener: DownloadListener? = null,
    ): String {
        Log.d(TAG, "download → $downloadUrl")
        val url = URL(downloadUrl)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = 60_000
            requestMethod = "GET"
        }
        try {
            // Reading responseCode sends the request, so any non-2xx status fails before destFile
            // is opened.
            if (conn.responseCode !in 200..299) {
                throw IOException("download failed: HTTP ${conn.responseCode}")
            }
            // A missing or zero Content-Length is reported to the listener as -1.
            val totalBytes = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
            val digest = MessageDigest.getInstance("MD5")
            var downloaded = 0L
            conn.inputStream.use { input ->
                FileOutputStream(destFile).use { output ->
                    val buf = ByteArray(8192)
                    var n: Int
                    // read returns -1 at end of stream; each chunk is written and hashed before
                    // progress is reported, so the hash covers exactly the bytes written.
                    while (input.read(buf).also { n = it } >= 0) {
                        output.write(buf, 0, n)
                        digest.update(buf, 0, n)
                        downloaded += n
                        // The listener is called once per chunk on the calling thread, with the
                        // running byte total.
                        listener?.onProgress(downloaded, totalBytes)
                    }
                }
            }
            // Each signed byte is formatted as two lowercase hex digits (for example -1 becomes
            // ff), giving a 32-character string.
            val md5 = digest.digest().joinToString("") { "%02x".format(it) }
            Log.d(TAG, "download done: ${destFile.length()} bytes, md5=$md5")
            return md5
        } finally {
            // This runs on success and on every exception, including those thrown inside the copy
            // loop.
            conn.disconnect()
        }
    }

    /**
     * Callers implement this to get progress from downloadFirmware; downloaded only grows and ends
     * at the final byte count.
     */
    interface DownloadListener {
        fun onProgress(downloaded: Long, total: Long)
    }

    // ── Internal GET helper ────────────────────────────────────
    @Throws(IOException::class, JSONException::class)
    private fun httpGet(urlStr: String): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout    = READ_TIMEOUT
            requestMethod  = "GET"
        }
        try {
            // Error statuses throw with the URL in the message, so callers never parse an error
            // body.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} from $urlStr")
            // The whole body is read as UTF-8 text first, and JSONObject then throws JSONException
            // if it is not a single JSON object.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
