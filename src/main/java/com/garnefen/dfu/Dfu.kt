package com.garnefen.dfu

import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer

// STM32 DfuSe USB DFU protocol:
//   - mass erase
//   - write DfuSe image
//   - verify written image
//   - write option bytes
//
// This class is stateful; it keeps the current file and callback
// across calls.
class Dfu(
    private val usb: UsbHelper,
    private val deviceVid: Int,
    private val devicePid: Int
) {
    interface Listener {
        fun onDfuProgress(current: Int, total: Int) {}
        fun onDfuLog(msg: String) {}
    }

    var listener: Listener? = null
    var dfuFile: DfuFile? = null

    private fun log(msg: String) { Log.i(TAG, msg); listener?.onDfuLog(msg) }

    // ---- public entry points ----

    /**
     * Full program cycle: erase, write, verify, then write option bytes.
     */
    fun programFirmware() {
        val f = dfuFile ?: throw IOException("no DFU file loaded")

        ensureConnected()
        log("verify firmware…")
        f.verifyAndParse()
        checkCompatibility(f)

        if (isDeviceProtected()) {
            log("device is read-protected, removing RDP…")
            removeReadProtection()
            // The caller has to call programFirmware() again after the re-plug.
            log("device will reset; please re-plug and try again")
            return
        }

        log("mass erase…")
        massErase()

        log("writing image… (elementLength=${f.elementLength}, maxBlockSize=${f.maxBlockSize})")
        writeImage()
        log("write complete")

        // Let the device settle after the last block write.
        Thread.sleep(100)

        // Ensure a clean dfuIDLE before sending UPLOAD requests in
        // isWrittenImageOk() / verify retries.
        resetDfuStateForUpload()

        // verify with up to 3 retries
        var verified = false
        for (retry in 0..3) {
            log("verifying written image (attempt ${retry + 1}")
            verified = isWrittenImageOk()
            log("verify attempt ${retry + 1}: ${if (verified) "" else "FAILED"}")
            if (verified) break
            if (retry < 3) {
                log("re-programming: mass erase + writeImage (retry ${retry + 1}/3)")
                massErase()
                writeImage()
                resetDfuStateForUpload()
            }
        }
        if (!verified) throw IOException("verify failed after 3 retries")

        // Everything written and verified — now write option bytes.
        // The device self-resets after writing, so this must be last.
        log("writing option bytes…")
        try {
            writeOptionBytes(OPT_RDP_OFF or OPT_NRST_STDBY or OPT_NRST_STOP or OPT_WDG_SW or OPT_BOR_1)
            log("option bytes written; device will self-reset")
        } catch (e: IOException) {
            log("⚠ option bytes write reported error: ${e.message} (firmware OK, ignoring)")
        }
    }

    /**
     * Parse and check compatibility of the loaded DFU file.
     */
    fun verifyAndPrepare() {
        val f = dfuFile ?: throw IOException("no DFU file loaded")
        f.verifyAndParse()
        checkCompatibility(f)
        log(f.summary())
    }

    /**
     * Erase the pages covered by the loaded image.
     */
    fun massErase() {
        val f = dfuFile ?: throw IOException("no DFU file loaded")
        ensureConnected()
        val st = DfuStatus()
        var address = 0
        while (address < f.elementLength) {
            waitUntilIdle(st)
            if (isDeviceProtected()) {
                removeReadProtection()
                log("RDP removed; device resetting, re-plug required")
                return
            }
            eraseCommand(f.elementStartAddress + address)
            getStatus(st)
            try { Thread.sleep(st.pollTimeout.toLong().coerceAtLeast(5)) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            waitUntilIdle(st)
            address += ERASE_PAGE_SIZE
        }
        log("erase done")
    }

    /**
     * Write the loaded DfuSe image to flash.
     */
    fun writeImage() {
        val f = dfuFile ?: throw IOException("no DFU file loaded")
        ensureConnected()

        val address = f.elementStartAddress
        val blkSize = f.maxBlockSize
        val buf = ByteArray(blkSize)
        val total = f.elementLength
        val numBlocks = total / blkSize
        val remainder = total - (numBlocks * blkSize)
        val totalWrites = numBlocks + if (remainder > 0) 1 else 0

        listener?.onDfuProgress(0, totalWrites)

        // Write the full blocks using file data starting at element payload offset.
        // In the DfuSe file format, element data starts 293 bytes into file.bytes.
        var fileIdx = DFUFILE_DATA_OFFSET
        for (i in 0 until numBlocks) {
            System.arraycopy(f.bytes, fileIdx, buf, 0, blkSize)
            fileIdx += blkSize

            writeBlock(address, buf, i)
            listener?.onDfuProgress(i + 1, totalWrites)
        }

        // If remainder > 0, write the partial block padded with 0xFF.
        if (remainder > 0) {
            System.arraycopy(f.bytes, fileIdx, buf, 0, remainder)
            for (j in remainder until blkSize) buf[j] = 0xFF.toByte()
            writeBlock(address, buf, numBlocks)
            listener?.onDfuProgress(totalWrites, totalWrites)
        }
    }

    /**
     * Verify the device's written image byte-by-byte against the DfuSe file.
     */
    fun isWrittenImageOk(): Boolean {
        val f = dfuFile ?: throw IOException("no DFU file loaded")
        val buffer = ByteArray(f.elementLength)
        val t0 = System.currentTimeMillis()
        readImage(buffer)
        // Log the first 16 bytes of file and device image for debugging
        val fileSnippet = (0 until 16).map { String.format("", f.bytes[DFUFILE_DATA_OFFSET + it]) }.joinToString(" ")
        val devSnippet = buffer.take(16).map { String.format("", it) }.joinToString(" ")
        log("verify: file[0..15]: $fileSnippet")
        log("verify: dev[0..15]:  $devSnippet")

        val ok = ByteBuffer.wrap(f.bytes, DFUFILE_DATA_OFFSET, f.elementLength) == ByteBuffer.wrap(buffer)
        if (!ok) {
            // Find first mismatch to help diagnose
            var mismatch = -1
            for (i in 0 until f.elementLength) {
                val fb = f.bytes[DFUFILE_DATA_OFFSET + i]
                val db = buffer[i]
                if (fb != db) {
                    val fileHex = String.format("", fb)
                    val devHex = String.format("", db)
                    log("verify MISMATCH at offset $i: expected=0x$fileHex, actual=0x$devHex")
                    mismatch = i
                    break
                }
            }
            if (mismatch < 0) {
                log("verify MISMATCH: ByteBuffer compare failed but byte-by-byte is identical (length issue?)")
            }
            log("verify lengths: file.elementLength=${f.elementLength}, deviceFw.size=${buffer.size}")
        }
        val dt = System.currentTimeMillis() - t0
        log("verify ${if (!ok) "FAILED" else ""}" + "${dt}" + "")
        return ok
    }

    private fun readImage(dest: ByteArray) {
        val f = dfuFile ?: throw IOException("no DFU file loaded")
        val blkSize = f.maxBlockSize
        val address = f.elementStartAddress
        val blkBuffer = ByteArray(blkSize)
        var remaining = dest.size
        val numBlocks = remaining / blkSize

        val st = DfuStatus()

        // Step 1: ABORT to clear any leftover DFU state
        usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
        getStatus(st)
        log("readImage: initial state=0x${String.format("", st.state)}")

        // Step 2: SET_ADDRESS to re-enter address-ready state
        setAddressPointer(address)
        getStatus(st)
        log("readImage: after setAddr+getStatus1, state=0x${String.format("", st.state)}")
        getStatus(st)
        log("readImage: after getStatus2, state=0x${String.format("", st.state)}")

        // Step 3: ABORT again to get back to dfuIDLE (0x02) before UPLOAD
        usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
        getStatus(st)
        log("readImage: ready for upload, state=0x${String.format("", st.state)}")

        var destPtr = 0
        var blocksRem = numBlocks
        var blkNum = 0

        while (blocksRem >= 0) {
            upload(blkBuffer, blkSize, blkNum + 2)
            if (blkNum == 0) {
                log("readImage: block0[0..15]: ${blkBuffer.take(16).map { String.format("", it) }.joinToString(" ")}")
            }
            when {
                remaining >= blkSize -> {
                    System.arraycopy(blkBuffer, 0, dest, destPtr, blkSize)
                    remaining -= blkSize
                }
                remaining > 0 -> {
                    System.arraycopy(blkBuffer, 0, dest, destPtr, remaining)
                    remaining = 0
                }
            }
            destPtr += blkSize
            blocksRem--
            blkNum++
        }

        // Step 4: trailing ABORT + getStatus() so the next
        // operation starts from an idle state.
        usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
        getStatus(st)
        log("readImage: after final ABORT, state=0x${String.format("", st.state)}")
    }

    /**
     * Write option bytes.
     */
    fun writeOptionBytes(options: Int) {
        val st = DfuStatus()
        waitUntilIdle(st)
        setAddressPointer(OPTION_BYTE_START)

        getStatus(st)
        getStatus(st)
        if (st.state == STATE_DFU_ERROR) {
            throw IOException("option byte address not supported")
        }
        download(ByteArray(0))

        // The device may reset here, so a failing getStatus is accepted.
        try {
            getStatus(st)
        } catch (_: IOException) {
            log("device reset during option bytes write (expected)")
        }
    }

    /**
     * Leave DFU mode and jump to firmware.
     */
    fun leaveDfuMode() {
        val f = dfuFile
        val address = f?.elementStartAddress ?: INTERNAL_FLASH_START
        val st = DfuStatus()
        waitUntilIdle(st)
        setAddressPointer(address)

        getStatus(st)
        getStatus(st)

        val rc = usb.controlTransfer(DFU_REQUEST_TYPE, DFU_DNLOAD, 0x0, 0, null, 0, 50)
        if (rc < 0) throw IOException("leaveDfu control transfer failed")

        try { getStatus(st) } catch (_: IOException) { log("device reset during leaveDfu (expected)") }
    }

    // ---- private helpers ----

    /**
     * Reset the device to dfuIDLE (0x02) by sending an ABORT followed
     * by a `getStatus()`; if the state is still not idle, one more
     * ABORT is sent.
     */
    private fun resetDfuStateForUpload() {
        val st = DfuStatus()
        usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
        getStatus(st)
        log("resetDfuStateForUpload: state=0x${String.format("", st.state)}")
        if (st.state != STATE_DFU_IDLE) {
            // A second ABORT may be needed if we landed in a transient state.
            usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
            getStatus(st)
            log("resetDfuStateForUpload: retry state=0x${String.format("", st.state)}")
        }
    }

    private fun ensureConnected() {
        if (!usb.isConnected()) throw IOException("USB not connected")
    }

    private fun checkCompatibility(f: DfuFile) {
        if (f.pid != devicePid || f.vid != deviceVid) {
            throw IOException(
                "PID/VID mismatch: file=0x${Integer.toHexString(f.vid)}" +
                        "${Integer.toHexString(f.pid)}, expected=0x${Integer.toHexString(deviceVid)}" +
                        "${Integer.toHexString(devicePid)}"
            )
        }
        if (f.elementStartAddress < INTERNAL_FLASH_START) {
            throw IOException("firmware does not start at internal flash")
        }
        if (f.elementStartAddress + f.elementLength > INTERNAL_FLASH_START + INTERNAL_FLASH_SIZE) {
            throw IOException("firmware too large")
        }

        val deviceVersion = usb.deviceVersion
        f.maxBlockSize = when (deviceVersion) {
            0x011A -> 1024
            0x0200 -> 1024
            0x2100 -> 2048
            0x2200 -> 2048
            else -> 1024
        }
    }

    private fun isDeviceProtected(): Boolean {
        val st = DfuStatus()
        waitUntilIdle(st)
        setAddressPointer(INTERNAL_FLASH_START)

        getStatus(st)
        getStatus(st)

        val noAddress = st.state == STATE_DFU_ERROR
        if (noAddress) {
            clearStatus()
            getStatus(st)
            // Leave device to dfuIDLE state
        } else {
            // Leave device to idle state
            if (st.state != STATE_DFU_IDLE) {
                usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
                getStatus(st)
            }
        }
        return noAddress
    }

    private fun removeReadProtection() {
        val st = DfuStatus()
        download(byteArrayOf(CMD_READ_UNPROTECT))
        getStatus(st)
        if (st.state != STATE_DFU_DOWNLOAD_BUSY) throw IOException("unprotect failed")
        usb.release()
    }

    private fun writeBlock(address: Int, block: ByteArray, blockNum: Int) {
        val st = DfuStatus()
        waitUntilIdle(st)

        if (blockNum == 0) {
            setAddressPointer(address)
            getStatus(st)
            getStatus(st)

            if (st.state == STATE_DFU_ERROR) {
                throw IOException("start address not supported")
            }
        }
        waitUntilIdle(st)
        downloadFirmware(block, blockNum + 2)
        getStatus(st)

        if (st.state != STATE_DFU_DOWNLOAD_BUSY) {
            throw IOException("download not busy (block=$blockNum)")
        }
        try { Thread.sleep(st.pollTimeout.toLong().coerceAtLeast(1)) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }

        getStatus(st)
        if (st.state == STATE_DFU_ERROR) {
            throw IOException("device error during download (block=$blockNum)")
        }
        if (st.state != STATE_DFU_IDLE) {
            usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
            getStatus(st)
        }
    }

    private fun eraseCommand(address: Int) {
        download(addressCommand(CMD_ERASE, address))
    }

    private fun setAddressPointer(address: Int) {
        download(addressCommand(CMD_SET_ADDRESS_POINTER, address))
    }

    // A DfuSe command byte followed by its 4-byte little-endian address.
    private fun addressCommand(cmd: Byte, address: Int) = byteArrayOf(
        cmd, address.toByte(), (address shr 8).toByte(), (address shr 16).toByte(), (address shr 24).toByte()
    )

    private fun waitUntilIdle(st: DfuStatus) {
        getStatus(st)
        if (st.state != STATE_DFU_IDLE) {
            // first ABORT (reset to idle)
            usb.controlTransfer(DFU_REQUEST_TYPE, DFU_ABORT, 0x0, 0, null, 0, 500)
            // check state
            getStatus(st)

            // if state is still not idle, clear errors and try again
            if (st.state != STATE_DFU_IDLE) {
                do {
                    clearStatus()
                    getStatus(st)
                } while (st.state != STATE_DFU_IDLE)
            }
        }
    }

    // 6-byte status response
    private class DfuStatus {
        var statusCode: Byte = 0
        var state: Byte = 0
        var pollTimeout: Int = 0
    }

    private fun getStatus(st: DfuStatus) {
        val b = ByteArray(6)
        val rc = usb.controlTransfer(
            DFU_REQUEST_TYPE or USB_DIR_IN, DFU_GETSTATUS,
            0x0, 0, b, 6, 500
        )
        if (rc < 0) throw IOException("getStatus failed")
        st.statusCode = b[0]
        st.state = b[4]
        st.pollTimeout = (
            (b[1].toInt() and 0xFF) or
            ((b[2].toInt() and 0xFF) shl 8) or
            ((b[3].toInt() and 0xFF) shl 16)
        )
    }

    private fun clearStatus() {
        val rc = usb.controlTransfer(DFU_REQUEST_TYPE, DFU_CLRSTATUS, 0x0, 0, null, 0, 0)
        if (rc < 0) throw IOException("clearStatus failed")
    }

    private fun download(data: ByteArray) {
        val rc = usb.controlTransfer(DFU_REQUEST_TYPE, DFU_DNLOAD, 0x0, 0, data, data.size, 50)
        if (rc < 0) throw IOException("command download failed")
    }

    private fun downloadFirmware(data: ByteArray, blockNum: Int) {
        val rc = usb.controlTransfer(DFU_REQUEST_TYPE, DFU_DNLOAD, blockNum, 0, data, data.size, 5000)
        if (rc < 0) throw IOException("firmware download failed (block=$blockNum)")
    }

    private fun upload(data: ByteArray, len: Int, blockNum: Int) {
        val rc = usb.controlTransfer(DFU_REQUEST_TYPE or USB_DIR_IN, DFU_UPLOAD, blockNum, 0, data, len, 500)
        if (rc < 0) throw IOException("upload failed")
    }

    companion object {
        private const val TAG = ""

        const val INTERNAL_FLASH_START = 0x08000000
        const val INTERNAL_FLASH_SIZE  = 0x80000

        // Offset of the element data inside the DfuSe file bytes
        private const val DFUFILE_DATA_OFFSET = DfuFile.ELEMENT1_OFFSET

        // Class-specific interface request, host to device
        private const val DFU_REQUEST_TYPE = 0x21

        // Standard DfuSe DFU request codes
        private const val DFU_DETACH    = 0
        private const val DFU_DNLOAD    = 1
        private const val DFU_UPLOAD    = 2
        private const val DFU_GETSTATUS = 3
        private const val DFU_CLRSTATUS = 4
        private const val DFU_ABORT     = 6

        // DfuSe commands, sent as the data of DNLOAD block 0
        private const val CMD_SET_ADDRESS_POINTER: Byte = 0x21
        private const val CMD_ERASE: Byte = 0x41
        private const val CMD_READ_UNPROTECT: Byte = 0x92.toByte()

        // DFU states
        private const val STATE_DFU_IDLE              = 0x02.toByte()
        private const val STATE_DFU_DOWNLOAD_BUSY     = 0x04.toByte()
        private const val STATE_DFU_ERROR             = 0x0A.toByte()

        // USB direction bit (USB_DIR_IN = 0x80)
        private const val USB_DIR_IN = 0x80

        private const val ERASE_PAGE_SIZE = 0x800

        /** Option byte write address. */
        const val OPTION_BYTE_START = 0x1FFFC000

        /** Option bits, combined into the value written by writeOptionBytes(). */
        const val OPT_BOR_1           = 1 shl 3   // 0x08
        const val OPT_NRST_STOP       = 1 shl 6   // 0x40
        const val OPT_NRST_STDBY      = 1 shl 7   // 0x80
        const val OPT_WDG_SW          = 1 shl 5   // 0x20
        const val OPT_RDP_OFF = 0xAA00
    }
}
