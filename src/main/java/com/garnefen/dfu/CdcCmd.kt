/*
 * Queries a USB device over its CDC serial interface for a product model string. readProductType
 * opens the interface and drains stale input. It then makes up to two attempts, each of which
 * builds a request frame with buildFrame, writes it, reads chunks until the length given in the
 * reply header has arrived, and parses the reply with parseResponse. The seq field is shared
 * across attempts and calls: buildFrame stamps it into each frame, and every attempt that does not
 * throw increments it afterwards. The interface is closed in finally on every path.
 */
package com.garnefen.dfu

import android.util.Log
import java.nio.charset.StandardCharsets

/**
 * CDC 串口命令实现
 */
class CdcCmd(private val usb: UsbHelper) {

    companion object {
        private const val TAG = "OkraDfu.Cdc"

        /**
         * Start byte of every frame; parseResponse rejects any reply whose first byte differs.
         */
        private const val SOH: Byte = 0xAA.toByte()

        private const val TYPE_REQUEST: Byte = 0x01
        private const val TYPE_ACK: Byte = 0x05

        private const val SENDER_HOST: Byte = 0x01
        private const val RECEIVER_DEVICE: Byte = 0x02

        private const val CMD_READ_MODEL: Byte = 0x56

        private const val TIMEOUT_MS = 2000
    }

    /**
     * Written into byte 5 of each request; being a Byte, incrementing past 127 wraps to -128.
     */
    private var seq: Byte = 0x00

    /**
     * 读取产品型号（0x56 命令）
     * @return 产品型号字符串，失败返回 null
     */
    fun readProductType(): String? {
        // 打开 CDC 接口
        try {
            usb.openCdcInterface()
        } catch (e: Exception) {
            Log.w(TAG, "openCdcInterface failed", e)
            return null
        }

        try {
            // 等待 100ms
            Thread.sleep(100)

            // 清空可能的残留数据
            val drainBuf = ByteArray(256)
            // Leftover bytes would otherwise be read as the start of the reply, and parseResponse
            // expects the start byte at offset 0.
            val drainLen = usb.cdcRead(drainBuf, 50)
            if (drainLen > 0) {
                Log.d(TAG, "drained $drainLen stale bytes")
            }

            // Each attempt, successful or not, increments seq, so a retry carries a new sequence
            // number.
            for (attempt in 0 until 2) {
                Log.d(TAG, "attempt=$attempt seq=${seq.toInt()}")

                val frame = buildFrame(
                    TYPE_REQUEST, CMD_READ_MODEL,
                    RECEIVER_DEVICE, SENDER_HOST, null
                )

                // 发送
                val sent = usb.cdcWrite(frame, TIMEOUT_MS)
                Log.d(TAG, "SEND($sent): ${frame.toHex()}")

                if (sent < 0) {
                    seq++
                    continue
                }

                // 接收 - 多次读取直到凑够完整帧
                val recv = ByteArray(256)
                var totalRead = 0
                val deadline = System.currentTimeMillis() + TIMEOUT_MS

                // Chunks append at offset totalRead; the loop ends on a full buffer, an expired
                // deadline, a read returning zero or less, or a complete frame.
                while (totalRead < recv.size) {
                    // The timeout is recomputed each pass, so one attempt waits at most about
                    // TIMEOUT_MS in total.
                    val remaining = (deadline - System.currentTimeMillis()).toInt()
                    if (remaining <= 0) break

                    val chunk = usb.cdcRead(recv, totalRead, recv.size - totalRead, remaining.coerceAtMost(TIMEOUT_MS))
                    if (chunk <= 0) break

                    totalRead += chunk
                    Log.d(TAG, "RECV chunk($chunk): ${recv.copyOfRange(totalRead - chunk, totalRead).toHex()}")

                    // 检查是否收到完整帧（header + data + checksum）
                    if (totalRead >= 3) {
                        // The length is little-endian in bytes 1 and 2; for example 0x05 0x00
                        // gives 5, so the expected total is 14 bytes.
                        val dataLen = (recv[1].toInt() and 0xFF) or ((recv[2].toInt() and 0xFF) shl 8)
                        val expectedTotal = 8 + dataLen + 1 // header(8) + data + checksum(1)
                        if (totalRead >= expectedTotal) break
                    }
                }

                val trimmed = recv.copyOf(totalRead)
                Log.d(TAG, "RECV total($totalRead): ${trimmed.toHex()}")

                // Nine bytes is the smallest possible frame: the 8-byte header plus the checksum,
                // with no data.
                if (totalRead < 9) {
                    seq++
                    continue
                }

                val model = parseResponse(recv, totalRead)
                if (model != null) {
                    seq++
                    return model
                }

                // The 200 ms pause follows only a rejected reply; send failures and short reads
                // retry at once.
                seq++
                Thread.sleep(200)
            }

            return null
        } catch (e: Exception) {
            Log.w(TAG, "readProductType failed", e)
            return null
        } finally {
            // 关闭 CDC 接口
            usb.closeCdcInterface()
        }
    }

    /**
     * 解析 CDC 响应帧
     * 响应格式: AA + LenLo + LenHi + TYPE + CMD + SEQ + RCV + SND + DATA[N] + CHECKSUM
     * TYPE 应该是 0x05 (ACK)
     */
    private fun parseResponse(recv: ByteArray, recvLen: Int): String? {
        // SOH 校验
        if (recv[0] != SOH) {
            Log.w(TAG, "invalid SOH: 0x%02x".format(recv[0]))
            return null
        }

        // 长度
        val dataLen = (recv[1].toInt() and 0xFF) or ((recv[2].toInt() and 0xFF) shl 8)
        val frameType = recv[3].toInt() and 0xFF
        val cmdByte = recv[4].toInt() and 0xFF
        Log.d(TAG, "dataLen=$dataLen TYPE=0x%02x CMD=0x%02x".format(frameType, cmdByte))

        // TYPE 校验：必须是 ACK (0x05)
        if (frameType != (TYPE_ACK.toInt() and 0xFF)) {
            Log.w(TAG, "response TYPE=0x%02x (expected 0x05 ACK), 可能校验和错误或命令被拒绝".format(frameType))
            return null
        }

        // A reply needs at least one data byte and must be fully present; with dataLen 5, recvLen
        // must be at least 14.
        if (dataLen <= 0 || recvLen < dataLen + 9) {
            Log.w(TAG, "response too short or no data: dataLen=$dataLen read=$recvLen")
            return null
        }

        // 校验和校验：全部字节之和的低 8 位应为 0xFF，不符时仅告警
        var sum = 0
        for (i in 0 until recvLen) {
            sum += recv[i].toInt() and 0xFF
        }
        // A mismatch is only logged and parsing continues, so a model can still be returned.
        if (sum and 0xFF != 0xFF) {
            Log.w(TAG, "response checksum mismatch: sum=0x%02x (expected 0xFF)".format(sum and 0xFF))
        }

        // 数据在 offset=8，去掉首尾空白及控制字符
        val data = String(recv, 8, dataLen, StandardCharsets.UTF_8).trim { it <= ' ' || it == '\u0000' }

        // Data is decoded as UTF-8 from offset 8 and trimmed of every char at or below space,
        // which covers NUL; a blank result becomes null.
        Log.d(TAG, "productType: '$data'")
        return data.ifBlank { null }
    }

    /**
     * 构建 CDC 帧
     * 帧格式: AA + LenLo + LenHi + TYPE + CMD + SEQ + RCV + SND + DATA[N] + CHECKSUM
     * CHECKSUM = 0xFF - (sum of all previous bytes & 0xFF)
     */
    private fun buildFrame(
        type: Byte, cmd: Byte, dst: Byte, src: Byte,
        data: ByteArray?
    ): ByteArray {
        val dataLen = data?.size ?: 0
        // With null data, as in the model request, the frame is 9 bytes.
        val frameLen = 8 + dataLen + 1 // HEADER(8) + DATA + CHECKSUM(1)
        val frame = ByteArray(frameLen)

        frame[0] = SOH
        frame[1] = (dataLen and 0xFF).toByte()       // LenLo
        frame[2] = ((dataLen shr 8) and 0xFF).toByte() // LenHi
        frame[3] = type
        frame[4] = cmd
        // The current seq is used as is; only readProductType advances it.
        frame[5] = seq
        frame[6] = dst
        frame[7] = src

        data?.let { System.arraycopy(it, 0, frame, 8, dataLen) }

        // 校验和
        var sum = 0
        for (i in 0 until 8 + dataLen) {
            sum += frame[i].toInt() and 0xFF
        }
        // Example with seq 0: the header bytes sum to 260, whose low byte is 4, so the checksum is
        // 0xFB and the whole frame sums to 0x1FF, low byte 0xFF.
        frame[8 + dataLen] = (0xFF - (sum and 0xFF)).toByte()

        return frame
    }

    /**
     * Space-separated lowercase hex, used only in log output.
     */
    private fun ByteArray.toHex(): String = joinToString(" ") { "%02x".format(it) }
}
