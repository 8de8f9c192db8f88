/*
 * Checks and decodes an in-memory DfuSe firmware image that holds at most one element. Callers
 * build it from the raw bytes and must call verifyAndParse before reading the parsed properties,
 * which hold their defaults until then. verifyAndParse first checks the length and compares the
 * stored CRC with calculateCrc, then checks the fixed signatures and marker bytes. It then reads
 * the target name, the element header and the suffix IDs through readInt32. A failed check throws
 * IOException and may leave earlier properties already set; summary formats whatever values are
 * set as text.
 */
package com.garnefen.dfu

import java.io.IOException

/**
 * STM32 DfuSe firmware file parser.
 *
 * DfuSe format (.dfu):
 * - 11 bytes  — DfuSe Prefix
 * - 274 bytes — Target Prefix  (total 285 before element headers)
 * - Element Headers + data
 * - 16 bytes  — Suffix (VID/PID/version/CRC)
 */
class DfuFile(
    val filePath: String,
    val displayName: String,
    val bytes: ByteArray,
) {
    var pid: Int = 0
        private set
    var vid: Int = 0
        private set
    var bootVersion: Int = 0
        private set
    var maxBlockSize: Int = 2048
    var elementStartAddress: Int = 0
        private set
    var elementLength: Int = 0
        private set
    var targetName: String = ""
        private set
    var targetSize: Int = 0
        private set
    var numElements: Int = 0
        private set

    companion object {
        /**
         * The 285 prefix bytes plus the 8-byte element header (address, size) put the first
         * element's data at 293, so the header fields sit at 285 and 289.
         */
        const val ELEMENT1_OFFSET = 293

        /**
         * These are absolute byte offsets into the file, not offsets relative to the target prefix
         * at 11.
         */
        const val TARGET_NAME_START = 22
        const val TARGET_NAME_MAX_LENGTH = 254
        const val TARGET_SIZE = 277
        const val TARGET_NUM_ELEMENTS = 281

        private val CRC_TABLE: IntArray = IntArray(256) { i ->
            var c = i
            repeat(8) {
                c = if (c and 1 != 0) (0xEDB88320.toInt() xor (c ushr 1)) else (c ushr 1)
            }
            c
        }

        // Reflected CRC32 (polynomial 0xEDB88320) over everything except the trailing 4-byte CRC.
        fun calculateCrc(data: ByteArray): Int {
            // The register starts as all ones and no final inversion is applied, so the file's
            // stored value is compared against the raw register.
            var crc = -1
            // The last 4 bytes hold the stored CRC and are excluded; for an array shorter than 4
            // bytes the loop does nothing and -1 is returned.
            val end = data.size - 4
            for (i in 0 until end) {
                val b = data[i].toInt() and 0xFF
                crc = (crc ushr 8) xor CRC_TABLE[(crc xor b) and 0xFF]
            }
            return crc
        }
    }

    @Throws(IOException::class)
    fun verifyAndParse() {
        val len = bytes.size
        // The minimum is 293 + 16 = 309 bytes; this check comes first so every fixed offset and
        // the suffix reads down to len - 16 stay in bounds.
        if (len < ELEMENT1_OFFSET + 16) throw IOException("DFU file too small")

        // The stored CRC is little-endian: bytes 78 56 34 12 give 0x12345678.
        val fileCrc = (bytes[len - 4].toInt() and 0xFF) or
                ((bytes[len - 3].toInt() and 0xFF) shl 8) or
                ((bytes[len - 2].toInt() and 0xFF) shl 16) or
                ((bytes[len - 1].toInt() and 0xFF) shl 24)

        if (fileCrc != calculateCrc(bytes)) throw IOException("DFU CRC check failed")

        val sig = String(bytes, 0, 5, Charsets.UTF_8)
        if (sig != "DfuSe") throw IOException("DFU file signature invalid: $sig")

        if (bytes[5].toInt() != 0x01) throw IOException("DFU file version must be 1")

        // The suffix marker occupies the three bytes from len - 8 through len - 6.
        val suffix = String(bytes, len - 8, 3, Charsets.UTF_8)
        if (suffix != "UFD") throw IOException("DFU file suffix invalid: $suffix")

        // These fixed bytes inside the 16-byte suffix are only compared, never stored.
        if (bytes[len - 5].toInt() != 0x10 || bytes[len - 10].toInt() != 0x1A || bytes[len - 9].toInt() != 0x01) {
            throw IOException("DFU file structure invalid")
        }

        val targetSig = String(bytes, 11, 6, Charsets.UTF_8)
        if (targetSig != "Target") throw IOException("Target signature invalid")

        // An empty name, whose first byte is zero, is rejected before decoding.
        if (bytes[TARGET_NAME_START].toInt() == 0) throw IOException("No target name")

        val rawName = String(bytes, TARGET_NAME_START, TARGET_NAME_MAX_LENGTH, Charsets.UTF_8)
        // The 254-byte field is cut at the first NUL; if there is none, all decoded characters are
        // kept.
        val nullIdx = rawName.indexOf('\u0000')
        targetName = if (nullIdx < 0) rawName else rawName.substring(0, nullIdx)

        targetSize = readInt32(bytes, TARGET_SIZE)
        numElements = readInt32(bytes, TARGET_NUM_ELEMENTS)

        // Zero or one element passes, and only the single element at ELEMENT1_OFFSET is read.
        if (numElements > 1) throw IOException("multi-element DFU not supported")

        // Element header (address, size) directly precedes the element data
        elementStartAddress = readInt32(bytes, ELEMENT1_OFFSET - 8)
        elementLength = readInt32(bytes, ELEMENT1_OFFSET - 4)
        if (elementLength < 512) throw IOException("element size too small")
        // The data must fit between the element start and the 16-byte suffix: a 1000-byte file
        // allows at most 1000 - 293 - 16 = 691 bytes.
        if (elementLength > len - ELEMENT1_OFFSET - 16) throw IOException("element size exceeds file size")

        // Suffix fields are little-endian 16-bit values
        vid = ((bytes[len - 11].toInt() and 0xFF) shl 8) or (bytes[len - 12].toInt() and 0xFF)
        pid = ((bytes[len - 13].toInt() and 0xFF) shl 8) or (bytes[len - 14].toInt() and 0xFF)
        bootVersion = ((bytes[len - 15].toInt() and 0xFF) shl 8) or (bytes[len - 16].toInt() and 0xFF)
    }

    fun summary(): String = buildString {
        appendLine("File   : $displayName")
        appendLine("Size   : ${bytes.size} B")
        appendLine("Target : $targetName")
        // Integer.toHexString adds no zero padding, so a value of 10 prints as 0xa.
        appendLine("VID/PID: 0x${Integer.toHexString(vid)} / 0x${Integer.toHexString(pid)}")
        appendLine("Boot   : 0x${Integer.toHexString(bootVersion)}")
        append("Element: 0x${Integer.toHexString(elementStartAddress)} len=$elementLength B")
    }

    /**
     * This is a little-endian 32-bit read: bytes 01 02 03 04 yield 0x04030201, and a top byte of
     * 0x80 or above gives a negative Int. Callers must keep offset + 3 in range.
     */
    private fun readInt32(src: ByteArray, offset: Int): Int =
        (src[offset].toInt()               and 0xFF) or
        ((src[offset + 1].toInt() and 0xFF) shl 8) or
        ((src[offset + 2].toInt() and 0xFF) shl 16) or
        ((src[offset + 3].toInt() and 0xFF) shl 24)
}
