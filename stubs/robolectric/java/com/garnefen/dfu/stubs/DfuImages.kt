package com.garnefen.dfu.stubs

import com.garnefen.dfu.DfuFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in firmware images, built at run time: a payload that starts with "FWVER=<version>\0"
 * (the version the watch stand-in reports once it runs the payload) wrapped in a DfuSe file with
 * one target and one element, the STM32 DFU ids and DfuFile's CRC.
 */
object DfuImages {
    const val VERSION_MARKER = "FWVER="

    fun payload(version: String, size: Int = 6000): ByteArray {
        val head = "$VERSION_MARKER$version\u0000".toByteArray()
        return ByteArray(size) { i -> if (i < head.size) head[i] else ((i * 31 + 7) and 0xFF).toByte() }
    }

    /** The version that the payload at the start of data carries, or null when it carries none. */
    fun versionIn(data: ByteArray): String? {
        if (String(data, 0, VERSION_MARKER.length, Charsets.US_ASCII) != VERSION_MARKER) return null
        val end = (VERSION_MARKER.length until data.size).firstOrNull { data[it] == 0.toByte() } ?: return null
        return String(data, VERSION_MARKER.length, end - VERSION_MARKER.length, Charsets.US_ASCII)
    }

    fun build(payload: ByteArray, address: Int = 0x08000000, vid: Int = 0x0483, pid: Int = 0xDF11): ByteArray {
        val targetSize = 8 + payload.size
        val total = 11 + 274 + targetSize + 16
        val b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
        // DfuSe prefix
        b.put("DfuSe".toByteArray()).put(1).putInt(total - 16).put(1)
        // Target prefix: signature, alternate setting, named flag, 255-byte name, size, elements
        b.put("Target".toByteArray()).put(0).putInt(1)
        b.put("Internal Flash".toByteArray().copyOf(255)).putInt(targetSize).putInt(1)
        // The one element
        b.putInt(address).putInt(payload.size).put(payload)
        // Suffix: bcdDevice, idProduct, idVendor, bcdDFU, "UFD", length, CRC
        b.putShort(0xFFFF.toShort()).putShort(pid.toShort()).putShort(vid.toShort()).putShort(0x011A)
        b.put("UFD".toByteArray()).put(16).putInt(0)
        val bytes = b.array()
        ByteBuffer.wrap(bytes, total - 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(DfuFile.calculateCrc(bytes))
        return bytes
    }

    fun image(version: String): ByteArray = build(payload(version))
}
