/*
 * Checks DfuFile's parser on DfuSe images from DfuImages. A well-formed image must yield its USB
 * ids, element and target name. Each damaged variant must make verifyAndParse throw an IOException
 * whose message starts with the failing check. The variants other than the CRC one get a fresh
 * CRC, so the parser reaches its later checks.
 */
package com.garnefen.dfu

import com.garnefen.dfu.stubs.DfuImages
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DfuFileTest {
    @Test
    fun aDfuSeImageParsesToItsElementAndIds() {
        // The 4096-byte payload sits at the builder's default address 0x08000000, which summary
        // prints in hex without leading zeros.
        val f = DfuFile("/x.dfu", "x.dfu", DfuImages.build(DfuImages.payload("2.0.0", 4096)))
        f.verifyAndParse()
        assertEquals(0x0483, f.vid)
        assertEquals(0xDF11, f.pid)
        assertEquals(0x08000000, f.elementStartAddress)
        assertEquals(4096, f.elementLength)
        assertEquals("Internal Flash", f.targetName)
        assertTrue(f.summary().contains("Element: 0x8000000 len=4096 B"))
    }

    /** Each damaged file fails with the message naming the check it fails. */
    @Test
    fun damagedFilesAreRejected() {
        // Writes the array's CRC little-endian into its last four bytes, the same place
        // DfuImages.build puts it.
        fun withCrc(bytes: ByteArray) = bytes.also {
            val crc = DfuFile.calculateCrc(it)
            for (i in 0..3) it[it.size - 4 + i] = (crc ushr (8 * i)).toByte()
        }
        val good = DfuImages.image("2.0.0")
        // Offset 400 is in the payload, which starts at 11 + 274 + 8 = 293, and its CRC is left
        // stale. Offset 281 is the low byte of the element count: the 11-byte prefix, then 6 + 1 +
        // 4 + 255 + 4 bytes of target prefix. Offset size - 8 is the first byte of "UFD" in the
        // 16-byte suffix.
        val cases = mapOf(
            "DFU CRC check failed" to good.copyOf().also { it[400]++ },
            "DFU file signature invalid" to withCrc(good.copyOf().also { it[0] = 'X'.code.toByte() }),
            "DFU file suffix invalid" to withCrc(good.copyOf().also { it[it.size - 8] = 'X'.code.toByte() }),
            "multi-element DFU not supported" to withCrc(good.copyOf().also { it[281] = 2 }),
            "element size too small" to DfuImages.build(DfuImages.payload("2.0.0", 100)),
            "DFU file too small" to ByteArray(300),
        )
        for ((message, bytes) in cases) {
            try {
                DfuFile("/x.dfu", "x.dfu", bytes).verifyAndParse()
                fail("accepted: $message")
            } catch (e: IOException) {
                assertTrue("${e.message} for $message", e.message!!.startsWith(message))
            }
        }
    }
}
