/*
 * Checks HidCmd's frame builder, and its ack parser on frames that buildFrame itself produces.
 * parseAck must return the data of a type 0x05 frame when the command and sequence number match
 * what was expected. It must throw an IOException for each variant that breaks one of its checks.
 */
package com.garnefen.dfu

import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class HidCmdTest {
    private val cmd = HidCmd.CMD_FIRMWARE_VERSION
    private val ack = HidCmd.buildFrame(0x05, cmd, 7, 0x01, 0x02, "1.2.3".toByteArray())

    @Test
    fun framesSumTo0xFFAndAnAckGivesItsData() {
        val request = HidCmd.buildFrame(0x01, cmd, 7, 0x02, 0x01, null)
        // The last byte makes the unsigned sum of all bytes come to 0xFF modulo 256, as the next
        // line checks on the ack.
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0, 0, 1, cmd, 7, 2, 1, 0x39), request)
        assertEquals(0xFF, ack.sumOf { it.toInt() and 0xFF } and 0xFF)
        assertEquals("1.2.3", String(HidCmd.parseAck(ack, ack.size, cmd, 7)))
    }

    @Test
    fun answersThatAreNotTheAckAreRejected() {
        val nak = HidCmd.buildFrame(0x06, cmd, 7, 0x01, 0x02, null)
        // Raising the last byte moves the sum off 0xFF, and byte 0 of noSoh is no longer 0xAA.
        val badSum = ack.copyOf().also { it[it.size - 1]++ }
        val noSoh = ack.copyOf().also { it[0] = 0x55 }
        val cases = mapOf(
            "short" to { HidCmd.parseAck(ack, 8, cmd, 7) },
            "truncated" to { HidCmd.parseAck(ack, ack.size - 1, cmd, 7) },
            "no SOH" to { HidCmd.parseAck(noSoh, noSoh.size, cmd, 7) },
            "NAK" to { HidCmd.parseAck(nak, nak.size, cmd, 7) },
            "other command" to { HidCmd.parseAck(ack, ack.size, HidCmd.CMD_SERIAL_NO, 7) },
            "other sequence" to { HidCmd.parseAck(ack, ack.size, cmd, 8) },
            "checksum" to { HidCmd.parseAck(badSum, badSum.size, cmd, 7) },
        )
        for ((name, parse) in cases) {
            try {
                parse()
                fail("$name accepted")
            } catch (expected: IOException) {
            }
        }
    }
}
