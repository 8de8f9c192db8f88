/*
 * Holds firmware metadata built from a JSONObject by the companion parser, which fills defaults
 * for missing keys, and renders it as a short multi-line text summary.
 */
package com.garnefen.dfu

import org.json.JSONObject

/**
 * 固件信息数据模型（使用 Android 原生 JSONObject 解析）
 */
data class FirmwareInfo(
    val id: Int,
    val itemPath: String,
    val itemVersion: String,
    val itemMD5Sign: String,
    val itemCreatTime: String,
    val fileTotalSize: Long,
    val channelNumber: String,
    val language: String?,
    val devicekind: String?,
    val versionDescription: String?
) {
    companion object {
        /**
         * Missing string keys become empty strings, and id falls back to optInt's default;
         * fileTotalSize is read as a string and parsed, so "abc" or a missing key yields 0.
         */
        fun fromJson(json: JSONObject): FirmwareInfo {
            // The three nullable fields become null when blank or when they hold the literal text
            // "null".
            return FirmwareInfo(
                id = json.optInt("id"),
                itemPath = json.optString("itemPath", ""),
                itemVersion = json.optString("itemVersion", ""),
                itemMD5Sign = json.optString("itemMD5Sign", ""),
                itemCreatTime = json.optString("itemCreatTime", ""),
                fileTotalSize = json.optString("fileTotalSize", "0").toLongOrNull() ?: 0,
                channelNumber = json.optString("channelNumber", ""),
                language = json.optString("language").takeIf { it.isNotBlank() && it != "null" },
                devicekind = json.optString("devicekind").takeIf { it.isNotBlank() && it != "null" },
                versionDescription = json.optString("versionDescription").takeIf { it.isNotBlank() && it != "null" }
            )
        }
    }

    /**
     * 获取固件信息摘要
     */
    fun summary(): String = buildString {
        appendLine("Version: $itemVersion")
        if (!devicekind.isNullOrBlank()) appendLine("Device : $devicekind")
        // Integer division truncates, so 1536 gives 1 KB and anything under 1024 shows 0 KB.
        appendLine("Size   : ${fileTotalSize / 1024} KB")
        appendLine("MD5    : $itemMD5Sign")
        if (!versionDescription.isNullOrBlank()) {
            // Uses append rather than appendLine, so the summary has no trailing newline only when
            // a note is present.
            append("Note   : $versionDescription")
        }
    }
}
