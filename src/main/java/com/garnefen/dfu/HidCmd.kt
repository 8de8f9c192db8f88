package com.garnefen.dfu

import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * HID commands to the watch in normal mode.
 *
 * Uses the same frame as CdcCmd, one command per value:
 *   AA + LenLo + LenHi + TYPE + CMD + SEQ + RCV + SND + DATA[N] + CHECKSUM
 * A request carries no data; the watch answers with an ACK (TYPE 0x05) of the same CMD and SEQ
 * whose data holds the value. Callers hold MainActivity.hidCommandLock around each call.
 */
class HidCmd(private val usb: UsbHelper) {

    companion object {
        private const val SOH: Byte = 0xAA.toByte()

        private const val TYPE_REQUEST: Byte = 0x01
        private const val TYPE_ACK: Byte = 0x05

        private const val SENDER_HOST: Byte = 0x01
        private const val RECEIVER_DEVICE: Byte = 0x02

        const val CMD_READINESS: Byte = 0x10
        const val CMD_FIRMWARE_VERSION: Byte = 0x11
        const val CMD_HARDWARE_VERSION: Byte = 0x12
        const val CMD_SERIAL_NO: Byte = 0x13
        const val CMD_MODEL_NAME: Byte = 0x14
        const val CMD_BOOTLOADER_VERSION: Byte = 0x15
        const val CMD_HID_TRANSFER_VERSION: Byte = 0x16
        const val CMD_HID_CMD_PROTOCOL_VERSION: Byte = 0x17
        const val CMD_ENTER_DFU: Byte = 0x20

        private const val REPORT_SIZE = 64
        private const val TIMEOUT_MS = 1000

        /**
         * Builds a frame whose bytes sum to 0xFF mod 256, as CdcCmd's do.
         */
        fun buildFrame(type: Byte, cmd: Byte, seq: Byte, dst: Byte, src: Byte, data: ByteArray?): ByteArray {
            val dataLen = data?.size ?: 0
            val frame = ByteArray(8 + dataLen + 1)
            frame[0] = SOH
            frame[1] = (dataLen and 0xFF).toByte()
            frame[2] = ((dataLen shr 8) and 0xFF).toByte()
            frame[3] = type
            frame[4] = cmd
            frame[5] = seq
            frame[6] = dst
            frame[7] = src
            data?.let { System.arraycopy(it, 0, frame, 8, dataLen) }
            val sum = (0 until 8 + dataLen).sumOf { frame[it].toInt() and 0xFF }
            frame[8 + dataLen] = (0xFF - (sum and 0xFF)).toByte()
            return frame
        }

        /**
         * Returns the data of the watch's ACK to request cmd/seq, or throws IOException when the
         * first len bytes of frame are not that ACK.
         */
        @Throws(IOException::class)
        fun parseAck(frame: ByteArray, len: Int, cmd: Byte, seq: Byte): ByteArray {
            if (len < 9) throw IOException("HID response too short: $len bytes")
            if (frame[0] != SOH) throw IOException("HID response has no SOH")
            val dataLen = (frame[1].toInt() and 0xFF) or ((frame[2].toInt() and 0xFF) shl 8)
            if (len < 9 + dataLen) throw IOException("HID response truncated: $len of ${9 + dataLen} bytes")
            if (frame[3] != TYPE_ACK) throw IOException("HID command 0x%02x rejected (TYPE=0x%02x)".format(cmd, frame[3]))
            if (frame[4] != cmd || frame[5] != seq) {
                throw IOException("HID response to 0x%02x/%d, expected 0x%02x/%d".format(frame[4], frame[5], cmd, seq))
            }
            val sum = (0 until 9 + dataLen).sumOf { frame[it].toInt() and 0xFF }
            if (sum and 0xFF != 0xFF) throw IOException("HID response checksum mismatch")
            return frame.copyOfRange(8, 8 + dataLen)
        }
    }

    private var seq: Byte = 0x00

    val firmwareVersion: String get() = readString(CMD_FIRMWARE_VERSION)
    val hardwareVersion: String get() = readString(CMD_HARDWARE_VERSION)
    val serialNo: String get() = readString(CMD_SERIAL_NO)
    val modelName: String get() = readString(CMD_MODEL_NAME)
    val bootloaderVersion: String get() = readString(CMD_BOOTLOADER_VERSION)
    val hidTransferVersion: String get() = readString(CMD_HID_TRANSFER_VERSION)
    val hidCmdProtocolVersion: String get() = readString(CMD_HID_CMD_PROTOCOL_VERSION)

    /** True when the watch reports that it is ready for commands. */
    fun readiness(): Boolean = transact(CMD_READINESS).firstOrNull() == 1.toByte()

    /** Asks the watch to restart into the DfuSe bootloader; true when it accepts. */
    fun enterDfuMode(): Boolean = transact(CMD_ENTER_DFU).firstOrNull() == 1.toByte()

    private fun readString(cmd: Byte): String =
        String(transact(cmd), StandardCharsets.UTF_8).trim { it <= ' ' }

    @Throws(IOException::class)
    private fun transact(cmd: Byte): ByteArray {
        usb.openHidInterface()
        val s = seq++
        val frame = buildFrame(TYPE_REQUEST, cmd, s, RECEIVER_DEVICE, SENDER_HOST, null)
        if (usb.hidWrite(frame, TIMEOUT_MS) != frame.size) throw IOException("HID write failed")
        val recv = ByteArray(REPORT_SIZE)
        val n = usb.hidRead(recv, TIMEOUT_MS)
        return parseAck(recv, n, cmd, s)
    }
}
