package com.garnefen.dfu.stubs

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.garnefen.dfu.HidCmd
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

/**
 * Stand-in for the watch on the USB bus, and for the system's side of plugging it in.
 *
 * Normal mode (0x0483/0x5750): interface 0, a HID interface 1 (IN 0x81, OUT 0x01) that answers
 * HidCmd's frames, CDC control (class 2) and data (class 10, IN 0x82, OUT 0x02) interfaces that
 * answer CdcCmd's 0x56 model request. DFU mode (0x0483/0xDF11): interface 0, whose control
 * transfers follow STM32 DfuSe over a 512 KiB flash at 0x08000000. The watch runs what its flash
 * holds: the payload's version (DfuImages) is its firmware version; with none it stays in DFU.
 * WatchUsbManager and WatchConnection route the app's USB calls here.
 */
object Watch {
    const val VID = 0x0483
    const val NORMAL_PID = 0x5750
    const val DFU_PID = 0xDF11
    const val FLASH_START = 0x08000000
    const val FLASH_SIZE = 0x80000

    private const val HID_IN = 0x81
    private const val HID_OUT = 0x01
    private const val CDC_IN = 0x82
    private const val CDC_OUT = 0x02

    // DfuSe states
    private const val IDLE: Byte = 2
    private const val DNLOAD_SYNC: Byte = 3
    private const val DNBUSY: Byte = 4
    private const val DNLOAD_IDLE: Byte = 5
    private const val MANIFEST: Byte = 7
    private const val UPLOAD_IDLE: Byte = 9
    private const val ERROR: Byte = 10

    /** What the permission dialog answers. */
    var grantPermission = true
    /** Whether HID requests get an answer at all. */
    var answersHid = true
    var hardwareVersion = "B2"
    var serialNo = "WATCH0001"
    var modelName = "VW-200"
    var bootloaderVersion = "2.1"
    var hidTransferVersion = "1.0"
    var hidCmdProtocolVersion = "1.1"
    var productType = "VW200-EU"
    var dfuBcdDevice = 0x0200
    var readProtected = false
    /** A flash cell stuck at 0x00, which neither erasing nor writing changes; null for none. */
    var stuckCell: Int? = null

    val flash = ByteArray(FLASH_SIZE)
    /** The version the watch runs in normal mode, read from its flash when it boots. */
    var firmwareVersion: String? = null
        private set
    var device: UsbDevice? = null
        private set
    val inDfu get() = device?.productId == DFU_PID
    /** Bumped whenever the watch leaves the bus; connections opened before then are dead. */
    @Volatile
    var session = 0
        private set

    private var address = 1
    private val hidReplies = ArrayDeque<ByteArray>()
    private val cdcReplies = ArrayDeque<Byte>()
    private var state = IDLE
    private var pointer = FLASH_START
    private var pending: Pair<Int, ByteArray>? = null

    /** A new watch, unplugged, running firmware [version]. */
    @Synchronized
    fun reset(version: String? = "1.0.0") {
        grantPermission = true
        answersHid = true
        readProtected = false
        stuckCell = null
        dfuBcdDevice = 0x0200
        device = null
        address = 1
        flash.fill(0xFF.toByte())
        version?.let { DfuImages.payload(it).copyInto(flash) }
        hidReplies.clear()
        cdcReplies.clear()
    }

    /** Plugs the watch in: it boots what its flash holds, or its bootloader when told or when that is none. */
    fun plug(dfu: Boolean = false) {
        val dev = synchronized(this) {
            firmwareVersion = DfuImages.versionIn(flash)
            state = IDLE
            pending = null
            hidReplies.clear()
            cdcReplies.clear()
            buildDevice(dfu || firmwareVersion == null).also { device = it }
        }
        usbManager().addOrUpdateUsbDevice(dev, false)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
    }

    fun unplug() {
        val dev = synchronized(this) {
            session++
            device.also { device = null }
        } ?: return
        usbManager().removeUsbDevice(dev)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
    }

    /** The launcher intent that the system sends when the watch is plugged in with the app closed. */
    fun attachIntent(): Intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)

    private fun usbManager(): ShadowUsbManager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

    /**
     * Restarts on the main looper, into the bootloader or what the flash holds; [at once] drops
     * the watch off the bus before its next answer.
     */
    private fun restart(dfu: Boolean, atOnce: Boolean = true) {
        if (atOnce) session++
        Handler(Looper.getMainLooper()).post {
            unplug()
            plug(dfu)
        }
    }

    private fun buildDevice(dfu: Boolean): UsbDevice {
        fun intf(id: Int, cls: Int, sub: Int, proto: Int, vararg eps: UsbEndpoint) =
            UsbInterface(id, 0, null, cls, sub, proto).apply { setEndpoints(eps) }
        val interfaces = if (dfu) {
            arrayOf(intf(0, 0xFE, 1, 2))
        } else {
            arrayOf(
                intf(0, 0xFF, 0, 0),
                intf(1, 3, 0, 0, UsbEndpoint(HID_IN, 3, 64, 1), UsbEndpoint(HID_OUT, 3, 64, 1)),
                intf(2, 2, 2, 1, UsbEndpoint(0x83, 3, 8, 16)),
                intf(3, 10, 0, 0, UsbEndpoint(CDC_IN, 2, 64, 0), UsbEndpoint(CDC_OUT, 2, 64, 0)),
            )
        }
        val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(interfaces) }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(address++), VID, if (dfu) DFU_PID else NORMAL_PID, 0, 0, 0,
            "Garnefen", if (dfu) "DFU in FS Mode" else "Watch", "1.0", arrayOf(config), serialNo,
            false, false, false, false, false
        ).build(IUsbSerialReader.Default())
    }

    @Synchronized
    fun rawDescriptors(): ByteArray {
        val dev = device ?: return ByteArray(0)
        val bcd = if (inDfu) dfuBcdDevice else 0x0100
        return byteArrayOf(
            18, 1, 0x00, 0x02, 0, 0, 0, 64,
            VID.toByte(), (VID shr 8).toByte(), dev.productId.toByte(), (dev.productId shr 8).toByte(),
            bcd.toByte(), (bcd shr 8).toByte(), 1, 2, 3, 1
        )
    }

    // ── Bulk transfers: HID and CDC in normal mode ──

    @Synchronized
    fun bulk(endpoint: Int, buffer: ByteArray, offset: Int, length: Int): Int {
        if (inDfu) return -1
        return when (endpoint) {
            HID_OUT -> {
                answerHid(buffer.copyOfRange(offset, offset + length))
                length
            }
            HID_IN -> hidReplies.removeFirstOrNull()?.let { reply ->
                reply.copyInto(buffer, offset, 0, minOf(reply.size, length))
                minOf(reply.size, length)
            } ?: -1
            CDC_OUT -> {
                val req = buffer.copyOfRange(offset, offset + length)
                if (req.size >= 9 && req[0] == 0xAA.toByte() && req[3] == 1.toByte() && req[4] == 0x56.toByte()) {
                    ack(req, productType.toByteArray()).forEach { cdcReplies.addLast(it) }
                }
                length
            }
            CDC_IN -> {
                var n = 0
                while (n < length && cdcReplies.isNotEmpty()) buffer[offset + n++] = cdcReplies.removeFirst()
                if (n == 0) -1 else n
            }
            else -> -1
        }
    }

    private fun ack(request: ByteArray, data: ByteArray, type: Byte = 0x05) =
        HidCmd.buildFrame(type, request[4], request[5], request[7], request[6], data)

    private fun answerHid(req: ByteArray) {
        if (!answersHid || req.size < 9 || req[0] != 0xAA.toByte() || req[3] != 1.toByte()) return
        val text = when (req[4]) {
            HidCmd.CMD_FIRMWARE_VERSION -> firmwareVersion
            HidCmd.CMD_HARDWARE_VERSION -> hardwareVersion
            HidCmd.CMD_SERIAL_NO -> serialNo
            HidCmd.CMD_MODEL_NAME -> modelName
            HidCmd.CMD_BOOTLOADER_VERSION -> bootloaderVersion
            HidCmd.CMD_HID_TRANSFER_VERSION -> hidTransferVersion
            HidCmd.CMD_HID_CMD_PROTOCOL_VERSION -> hidCmdProtocolVersion
            else -> null
        }
        hidReplies.addLast(when (req[4]) {
            HidCmd.CMD_READINESS -> ack(req, byteArrayOf(1))
            HidCmd.CMD_ENTER_DFU -> ack(req, byteArrayOf(1)).also { restart(dfu = true, atOnce = false) }
            else -> text?.let { ack(req, it.toByteArray()) } ?: ack(req, ByteArray(0), type = 0x06)
        })
    }

    // ── Control transfers: CDC line settings in normal mode, DfuSe in DFU mode ──

    @Synchronized
    fun control(requestType: Int, request: Int, value: Int, buffer: ByteArray?, length: Int): Int {
        if (!inDfu) return if (requestType == 0x21 && (request == 0x20 || request == 0x22)) length else -1
        return when (request) {
            1 -> download(value, buffer?.copyOf(length) ?: ByteArray(0))
            2 -> upload(value, buffer ?: return -1, length)
            3 -> getStatus(buffer ?: return -1)
            4, 6 -> { state = IDLE; pending = null; 0 }
            else -> -1
        }
    }

    private fun download(block: Int, data: ByteArray): Int {
        if (block == 0 && data.isEmpty()) {
            state = MANIFEST
            return 0
        }
        if (block == 1) {
            state = ERROR
            return -1
        }
        pending = block to data
        state = DNLOAD_SYNC
        return data.size
    }

    private fun upload(block: Int, buffer: ByteArray, length: Int): Int {
        if (block < 2 || readProtected) return -1
        val start = pointer - FLASH_START + (block - 2) * length
        for (i in 0 until length) buffer[i] = flash.getOrElse(start + i) { 0xFF.toByte() }
        state = UPLOAD_IDLE
        return length
    }

    private fun getStatus(buffer: ByteArray): Int {
        when (state) {
            DNLOAD_SYNC -> state = execute()
            DNBUSY -> state = DNLOAD_IDLE
            MANIFEST -> restart(dfu = false)
        }
        byteArrayOf(if (state == ERROR) 0x0A else 0, 0, 0, 0, state, 0).copyInto(buffer)
        return 6
    }

    /** Carries out the pending DNLOAD; returns DNBUSY, or ERROR when the watch refuses it. */
    private fun execute(): Byte {
        val (block, data) = pending ?: return ERROR
        pending = null
        try {
            return carryOut(block, data)
        } finally {
            stuckCell?.let { flash[it] = 0 }
        }
    }

    private fun carryOut(block: Int, data: ByteArray): Byte {
        fun addressIn(d: ByteArray) = (d[1].toInt() and 0xFF) or ((d[2].toInt() and 0xFF) shl 8) or
                ((d[3].toInt() and 0xFF) shl 16) or ((d[4].toInt() and 0xFF) shl 24)
        if (block >= 2) {
            val start = pointer - FLASH_START + (block - 2) * data.size
            if (readProtected || start < 0 || start + data.size > FLASH_SIZE) return ERROR
            // Flash bits only go from 1 to 0 when written: a page must be erased first.
            for (i in data.indices) flash[start + i] = (flash[start + i].toInt() and data[i].toInt()).toByte()
            return DNBUSY
        }
        when {
            data.size == 5 && data[0] == 0x21.toByte() -> {
                if (readProtected) return ERROR
                pointer = addressIn(data)
            }
            data.size == 5 && data[0] == 0x41.toByte() -> {
                val start = addressIn(data) - FLASH_START
                if (readProtected || start < 0 || start >= FLASH_SIZE) return ERROR
                flash.fill(0xFF.toByte(), start, minOf(start + 0x800, FLASH_SIZE))
            }
            data.size == 1 && data[0] == 0x92.toByte() -> {
                readProtected = false
                flash.fill(0xFF.toByte())
                restart(dfu = true)
            }
            else -> return ERROR
        }
        return DNBUSY
    }
}
