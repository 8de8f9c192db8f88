/*
 * Finds a matching USB device by vendor/product ID pair, gets permission for it, opens it, and
 * then lets callers run control transfers and HID or CDC bulk reads and writes over one shared
 * connection. A broadcast receiver sends permission results, attach events and detach events into
 * requestPermissionForTarget, setupDevice and release. setupDevice always claims interface 0 and
 * reads bcdDevice from the raw descriptor before it notifies the Listener. HID and CDC interfaces
 * can only be opened after setupDevice has set device and connection, and release closes them
 * before it drops the connection. Open, close and transfer calls all lock the same monitor, so
 * they never run at the same time.
 */
package com.garnefen.dfu

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.IOException

/**
 * 通用 USB 管理器.
 *
 * 职责:
 *  1. 注册 / 注销 USB 广播接收器
 *  2. 根据 VID/PID 查找目标设备 (DFU 模式 或 普通模式)
 *  3. 请求 / 接受 USB 权限
 *  4. 打开 / 释放 DFU 接口
 *  5. 提供控制传输、HID / CDC 读写给外部
 */
class UsbHelper(
    private val context: Context,
    private val normalIds: Set<Pair<Int, Int>>,
    private val dfuVid: Int = 0x0483,
    private val dfuPid: Int = 0xDF11  // STM32 DFU
) {
    /**
     * onUsbReady fires only at the end of a successful setupDevice. onUsbDetached fires after
     * release has already run. onUsbPermissionDenied may get a null device when the broadcast had
     * no device extra. onUsbLog receives every message passed to log.
     */
    interface Listener {
        fun onUsbReady(device: UsbDevice, mode: Mode)
        fun onUsbDetached(device: UsbDevice)
        fun onUsbPermissionDenied(device: UsbDevice?)
        fun onUsbLog(msg: String) {}
    }

    /**
     * currentMode checks the DFU pair before normalIds, so a device that matches both is reported
     * as DFU. UNKNOWN is returned only when the device matches neither.
     */
    enum class Mode { DFU,
        NORMAL,
        UNKNOWN }

    // ── 状态 ──
    private val usbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * device, connection and claimedInterface are set together only after the claim on interface 0
     * succeeds, and release clears them together. A non-null connection is what isConnected and
     * every transfer method test.
     */
    var device: UsbDevice? = null
        private set
    private var connection: UsbDeviceConnection? = null
    private var claimedInterface: UsbInterface? = null
    /**
     * Holds the bcdDevice value parsed in setupDevice, and returns to 0 on release.
     */
    var deviceVersion: Int = 0
        private set

    /**
     * Makes register and unregister idempotent, so repeated calls neither add a second receiver
     * nor unregister twice.
     */
    private var registered = false
    /**
     * Set just before requestPermission and cleared when the result broadcast arrives or the
     * device opens; while it is set, requestPermissionForTarget does not send another request.
     * permissionRetryCount only feeds the attempt number in the log text.
     */
    private var permissionInFlight = false
    private var permissionRetryCount = 0
    var listener: Listener? = null

    // ── HID 接口（IN / OUT 双端点）──
    //  HID 默认用 interface 1，可由调用方回调改为其他 index。
    private var hidInterface: UsbInterface? = null
    /**
     * These endpoints are non-null only while hidOpened is true; otherwise hidWrite and hidRead
     * return -1.
     */
    private var hidEndpointOut: UsbEndpoint? = null
    private var hidEndpointIn: UsbEndpoint? = null
    private var hidOpened = false

    /**
     * 根据产品 PID 决定 HID interface index。
     * 默认 1。
     * 调用方可覆盖以为特定 PID 返回其他 index。
     */
    var hidInterfaceIndexProvider: (pid: Int) -> Int = { DEFAULT_HID_INTERFACE_INDEX }

    // ── CDC 接口（DFU/CDC 双接口设备）──
    private var cdcDataInterface: UsbInterface? = null
    /**
     * The CDC control interface stays null when the device has no communication-class interface,
     * and closeCdcInterface then releases only the data interface.
     */
    private var cdcControlInterface: UsbInterface? = null
    private var cdcEndpointIn: UsbEndpoint? = null
    private var cdcEndpointOut: UsbEndpoint? = null
    private var cdcOpened = false

    // ── 广播接收器 ──
    private val receiver = object : BroadcastReceiver() {
        // An attach event rescans every attached device instead of using the intent's device. A
        // detach event is acted on only when it names the device currently held.
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> handlePermissionResult(intent)

                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    log("USB attached")
                    requestPermissionForTarget()
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    handleDetached(intent)
                }
            }
        }
    }

    // ── 公开 API ──

    fun register() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The filter must contain ACTION_USB_PERMISSION, because the permission result comes back
        // as that action addressed to this package.
        ContextCompat.registerReceiver(
            context, receiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        registered = true
    }

    fun unregister() {
        if (!registered) return
        // Any exception from unregisterReceiver, such as the receiver having been removed
        // elsewhere, is swallowed, and the flag is reset anyway so register can run again.
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Throwable) {
        }
        registered = false
    }

    /**
     * The order of attempts is: permission already held, then a trial openDevice, then a system
     * permission request, which is skipped if one is still pending. A successful attempt resets
     * the retry counter and the pending flag before setupDevice.
     */
    fun requestPermissionForTarget() {
        val target = findTargetDevice()
        // With no match, the whole device list is logged as name [vid/pid] entries to show what
        // was attached instead.
        if (target == null) {
            val usbList = usbManager.deviceList
            val count = usbList.size
            val allDevices = usbList.values.joinToString {
                "${it.productName ?: "?"} [0x${
                    Integer.toHexString(it.vendorId)
                }/0x${Integer.toHexString(it.productId)}]"
            }
            log("未发现目标设备 (USB列表共 $count 个: $allDevices)")
            return
        }
        log("找到目标设备: ${target.deviceName} ${target.productName ?: ""} [VID=0x${
            Integer.toHexString(
                target.vendorId
            )
        } PID=0x${Integer.toHexString(target.productId)}]")
        if (usbManager.hasPermission(target)) {
            log("已有权限, 正在连接...")
            permissionRetryCount = 0
            permissionInFlight = false
            setupDevice(target)
            return
        }
        // 终极尝试：不管有没有权限，先直接打开设备
        log("无权限, 尝试直接打开设备...")
        // The trial connection only proves that the device can be opened. It is closed right away
        // because setupDevice opens its own connection.
        val directConn = usbManager.openDevice(target)
        if (directConn != null) {
            log("直接打开成功 (可能系统已隐式授权)")
            directConn.close()
            permissionRetryCount = 0
            permissionInFlight = false
            setupDevice(target)
            return
        }
        // 打开失败，检查是否已请求过授权
        if (permissionInFlight) {
            log("授权请求已在进行中, 等待用户响应...")
            return
        }
        log("直接打开失败, 请求USB授权... (第${permissionRetryCount + 1}次)")
        // The intent is made explicit with setPackage. FLAG_MUTABLE is used on S and later so that
        // UsbManager can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it fires the
        // broadcast.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Request code 0 and an identical intent mean every request reuses the same PendingIntent.
        val pi = PendingIntent.getBroadcast(context, 0, intent, flags)
        permissionInFlight = true
        usbManager.requestPermission(target, pi)
        permissionRetryCount++
    }

    /**
     * Uses the device carried in the intent and ignores devices that match no ID pair. Without
     * permission it falls back to a full scan, which can pick a different matching device if
     * several are attached.
     */
    fun handleAttachIntent(intent: Intent) {
        val dev =
            IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                ?: return
        if (!matchesTarget(dev)) return
        if (usbManager.hasPermission(dev)) {
            setupDevice(dev)
        } else {
            requestPermissionForTarget()
        }
    }

    /**
     * The pending flag is cleared before anything else, so a later requestPermissionForTarget can
     * ask again after a denial. A granted device is passed to setupDevice without the
     * matchesTarget check.
     */
    private fun handlePermissionResult(intent: Intent) {
        val dev =
            IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        permissionInFlight = false
        if (granted && dev != null) {
            setupDevice(dev)
        } else {
            log("permission denied for ${dev?.deviceName}")
            listener?.onUsbPermissionDenied(dev)
        }
    }

    /**
     * A detach of any other device, or one with a null extra, is ignored. release runs before the
     * callback, so the listener already sees isConnected() as false.
     */
    private fun handleDetached(intent: Intent) {
        val dev =
            IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        if (dev != null && dev == device) {
            log("device detached: ${dev.deviceName}")
            release()
            listener?.onUsbDetached(dev)
        }
    }

    // ── 设备查找 ──

    private fun findTargetDevice(): UsbDevice? {
        // Returns the first match in deviceList iteration order, so with several matching devices
        // the pick depends on that map's order.
        for (dev in usbManager.deviceList.values) {
            if (matchesTarget(dev)) return dev
        }
        return null
    }

    /**
     * A device matches either the single DFU pair or any pair in normalIds. An empty normalIds set
     * leaves only DFU devices as targets.
     */
    private fun matchesTarget(dev: UsbDevice): Boolean {
        // DFU 模式
        if (dev.vendorId == dfuVid && dev.productId == dfuPid) return true
        // 普通模式
        for ((vid, pid) in normalIds) {
            if (dev.vendorId == vid && dev.productId == pid) return true
        }
        return false
    }

    private fun currentMode(dev: UsbDevice): Mode {
        if (dev.vendorId == dfuVid && dev.productId == dfuPid) return Mode.DFU
        for ((vid, pid) in normalIds) {
            if (dev.vendorId == vid && dev.productId == pid) return Mode.NORMAL
        }
        return Mode.UNKNOWN
    }

    // ── 设备初始化 ──

    private fun setupDevice(dev: UsbDevice) {
        // Releasing first drops any earlier connection and its HID and CDC claims. If openDevice
        // or the claim then fails, the helper holds no device and the listener is not called.
        release()
        val mode = currentMode(dev)
        // Interface 0 is claimed in every mode, with force true so that a kernel driver bound to
        // it is detached.
        val intf = dev.getInterface(DFU_INTERFACE_INDEX)
        val conn = usbManager.openDevice(dev) ?: run {
            log("openDevice failed")
            return
        }
        if (!conn.claimInterface(intf, true)) {
            log("claimInterface failed")
            conn.close()
            return
        }
        device = dev
        connection = conn
        claimedInterface = intf
        // 读取 bcdDevice
        val raw = conn.rawDescriptors
        // Bytes 12 and 13 of the device descriptor hold bcdDevice in little-endian order; for
        // example raw[12]=0x00 and raw[13]=0x22 give 0x00 or (0x22 shl 8) = 0x2200.
        deviceVersion = ((raw[12].toInt() and 0xFF) or
                ((raw[13].toInt() and 0xFF) shl 8))
        log("device ready mode=$mode name=${dev.deviceName} bcdDevice=0x${
            Integer.toHexString(
                deviceVersion
            )
        }")
        listener?.onUsbReady(dev, mode)
    }

    /**
     * Returns true only when a connection existed and releasing the claimed interface succeeded.
     * With no connection it still closes HID and CDC state but returns false.
     */
    fun release(): Boolean {
        // 先关闭 CDC 和 HID 接口
        closeCdcInterface()
        closeHidInterface()

        val conn = connection ?: return false
        val ok =
            claimedInterface?.let { conn.releaseInterface(it) } ?: false
        conn.close()
        connection = null
        claimedInterface = null
        device = null
        deviceVersion = 0
        return ok
    }

    // ── 通用控制传输 ──

    fun isConnected(): Boolean = connection != null

    fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int,
        buffer: ByteArray?, length: Int, timeout: Int
    ): Int {
        val conn = connection ?: return -1
        synchronized(this) {
            return conn.controlTransfer(
                requestType, request, value, index,
                buffer, length, timeout
            )
        }
    }

    // ── HID 接口打开 / 关闭 / 读写 ──

    @Synchronized
    fun openHidInterface() {
        if (hidOpened) return
        val dev = device ?: error("device is null")
        val conn = connection ?: error("connection is null")

        // The interface index comes from the caller's provider, keyed by product ID, and is 1
        // unless the provider is replaced; getInterface throws for an index outside 0 until
        // interfaceCount.
        val ifaceIdx = hidInterfaceIndexProvider(dev.productId)
        val iface = dev.getInterface(ifaceIdx)
        if (!conn.claimInterface(iface, true)) {
            throw IOException("claim HID interface[$ifaceIdx] failed")
        }
        hidInterface = iface

        // 枚举端点: 按方向区分 IN / OUT
        var foundOut: UsbEndpoint? = null
        var foundIn: UsbEndpoint? = null
        // Any endpoint that is not IN is taken as OUT, and when several endpoints share a
        // direction the last one found is kept.
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            when {
                ep.direction == UsbConstants.USB_DIR_IN -> foundIn = ep
                else -> foundOut = ep
            }
        }
        // Only the HID interface is released on failure, so the claim on interface 0 and the
        // connection stay in place.
        if (foundOut == null || foundIn == null) {
            conn.releaseInterface(iface)
            throw IOException(
                "HID interface[$ifaceIdx] missing IN/OUT endpoint " +
                        "(found: IN=${foundIn != null}, OUT=${foundOut != null}, count=${iface.endpointCount})"
            )
        }
        hidEndpointOut = foundOut
        hidEndpointIn = foundIn
        hidOpened = true
        log("HID interface opened index=$ifaceIdx OUT=0x${
            Integer.toHexString(
                foundOut.address
            )
        } IN=0x${Integer.toHexString(foundIn.address)}")
    }

    @Synchronized
    fun closeHidInterface() {
        // Does nothing unless openHidInterface completed; a half-failed open leaves hidOpened
        // false and needs no close.
        if (!hidOpened) return
        val conn = connection
        val iface = hidInterface
        if (conn != null && iface != null) {
            conn.releaseInterface(iface)
        }
        hidInterface = null
        hidEndpointOut = null
        hidEndpointIn = null
        hidOpened = false
    }

    /**
     * Always sends the whole array. The result is the byte count or a negative value, and -1 also
     * means no connection or no open HID interface.
     */
    fun hidWrite(src: ByteArray, timeoutMs: Int): Int {
        val conn = connection ?: return -1
        val ep = hidEndpointOut ?: return -1
        synchronized(this) {
            return conn.bulkTransfer(ep, src, src.size, timeoutMs)
        }
    }

    /**
     * Reads at most dest.size bytes into the start of dest; the return value tells how many bytes
     * are valid.
     */
    fun hidRead(dest: ByteArray, timeoutMs: Int): Int {
        val conn = connection ?: return -1
        val ep = hidEndpointIn ?: return -1
        synchronized(this) {
            return conn.bulkTransfer(ep, dest, dest.size, timeoutMs)
        }
    }

    // ── CDC 接口打开 / 关闭 / 读写 ──

    /**
     * 扫描并打开 CDC data 接口 (先 data 后 control)。
     * 若存在 CDC control 接口, 同时设置 line coding 与控制线状态。
     * 找不到可用的 CDC data 接口时抛出 IOException。
     */
    @Synchronized
    @Throws(IOException::class)
    fun openCdcInterface() {
        // A second call while the interface is open only logs; close it first to rescan
        // interfaces.
        if (cdcOpened) {
            log("CDC already opened")
            return
        }
        val dev = device ?: error("device is null")
        val conn = connection ?: error("connection is null")

        log("CDC: scanning ${dev.interfaceCount} interfaces...")

        // 扫描接口: CDC Control(class=2) 和 CDC Data(class=10)
        var dataIntf: UsbInterface? = null
        var ctrlIntf: UsbInterface? = null
        // Only the first communication-class interface and the first data-class interface are
        // kept; others are logged but ignored.
        for (i in 0 until dev.interfaceCount) {
            val intf = dev.getInterface(i)
            log("  iface[$i] class=${intf.interfaceClass} subclass=${intf.interfaceSubclass} endpoints=${intf.endpointCount} id=${intf.id}")
            // Only the first interface of each class is used.
            when (intf.interfaceClass) {
                UsbConstants.USB_CLASS_COMM -> { // CDC Control (Communication)
                    if (ctrlIntf == null) ctrlIntf = intf
                }
                UsbConstants.USB_CLASS_CDC_DATA -> { // CDC Data
                    if (dataIntf == null) dataIntf = intf
                }
            }
        }

        log("CDC: ctrl=${ctrlIntf?.id} data=${dataIntf?.id}")

        if (dataIntf == null) {
            throw IOException("CDC data interface not found")
        }

        val claimed = conn.claimInterface(dataIntf, true)
        log("CDC: claimInterface data=${dataIntf.id} result=$claimed")
        if (!claimed) {
            throw IOException("claim CDC data interface failed")
        }

        // 枚举 bulk 端点
        var epIn: UsbEndpoint? = null
        var epOut: UsbEndpoint? = null
        // Only bulk endpoints are kept. A missing OUT endpoint is allowed and leaves cdcWrite
        // returning -1 while reads still work, but a missing IN endpoint fails the open.
        for (j in 0 until dataIntf.endpointCount) {
            val ep = dataIntf.getEndpoint(j)
            log("  ep[$j] addr=0x${Integer.toHexString(ep.address)} type=${ep.type} dir=${ep.direction} maxPkt=${ep.maxPacketSize}")
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
            }
        }
        if (epIn == null) {
            conn.releaseInterface(dataIntf)
            throw IOException("CDC data interface missing bulk IN endpoint")
        }

        // 控制行设置
        // 1. claimInterface(ctrl)
        if (ctrlIntf != null) {
            // The claim result is only logged; line coding and control line state are sent whether
            // or not the claim succeeded.
            val ok = conn.claimInterface(ctrlIntf, true)
            log("CDC: claimInterface ctrl=${ctrlIntf.id} result=$ok")
            // 2. SET_LINE_CODING: 115200 baud, 8N1 (bmRequestType=0x21, bRequest=0x20)
            val lineCoding = byteArrayOf(
                0x00.toByte(), 0xC2.toByte(), 0x01, 0x00,  // dwDTERate = 115200
                0x00, 0x00,  // bCharFormat = 1 stop bit / bParityType = none
                0x08  // bDataBits = 8
            )
            // wIndex is the control interface number, and the length 7 equals the size of
            // lineCoding. The return value is only logged, so a failed request does not stop the
            // open.
            val ret = conn.controlTransfer(0x21, 0x20, 0, ctrlIntf.id, lineCoding, 7, 500)
            log("CDC: SET_LINE_CODING ret=$ret")
            // 3. SET_CONTROL_LINE_STATE: DTR+RTS (bmRequestType=0x21, bRequest=0x22)
            //    wIndex=ifaceId, wLength=0, 不传数据 (无数据阶段)
            val lsRet = conn.controlTransfer(0x21, 0x22, 0x03, ctrlIntf.id, null, 0, 500)
            log("CDC: SET_CONTROL_LINE_STATE ret=$lsRet")
            // The control interface is recorded only after its claim was attempted, so
            // closeCdcInterface releases it only in that case.
            cdcControlInterface = ctrlIntf
        } else {
            log("CDC: no control interface found, skipping line coding")
        }

        // The state is published only after every step that can throw, so cdcOpened is never true
        // with incomplete endpoints.
        cdcDataInterface = dataIntf
        cdcEndpointIn = epIn
        cdcEndpointOut = epOut
        cdcOpened = true

        val outHex = epOut?.let { "0x${Integer.toHexString(it.address)}" } ?: "none"
        log("CDC interface opened OK IN=0x${Integer.toHexString(epIn.address)} OUT=$outHex")
    }

    @Synchronized
    fun closeCdcInterface() {
        // Interfaces are released only when a connection still exists; the fields are reset either
        // way.
        if (!cdcOpened) return
        val conn = connection

        // 释放顺序: data → control
        cdcDataInterface?.let { conn?.releaseInterface(it) }
        cdcControlInterface?.let { ctrl ->
            // 释放 control interface
            conn?.releaseInterface(ctrl)
        }

        cdcDataInterface = null
        cdcControlInterface = null
        cdcEndpointIn = null
        cdcEndpointOut = null
        cdcOpened = false
    }

    /**
     * Every attempt is logged along with its result; -1 means the connection or OUT endpoint is
     * missing, and any other negative value comes from bulkTransfer.
     */
    fun cdcWrite(src: ByteArray, timeoutMs: Int): Int {
        val conn = connection
        val ep = cdcEndpointOut
        if (conn == null) {
            log("CDC write: connection is null")
            return -1
        }
        if (ep == null) {
            log("CDC write: endpoint OUT is null")
            return -1
        }
        val ret = synchronized(this) {
            conn.bulkTransfer(ep, src, src.size, timeoutMs)
        }
        log("CDC write: ${src.size} bytes → ret=$ret")
        return ret
    }

    @Throws(IOException::class)
    fun cdcRead(dest: ByteArray, timeoutMs: Int): Int {
        // Reads into the whole array starting at offset 0.
        return cdcRead(dest, 0, dest.size, timeoutMs)
    }

    /**
     * Fills dest from offset for up to length bytes. The caller must keep offset + length within
     * dest.size.
     */
    @Throws(IOException::class)
    fun cdcRead(dest: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        val conn = connection
        val ep = cdcEndpointIn
        if (conn == null) {
            log("CDC read: connection is null")
            return -1
        }
        if (ep == null) {
            log("CDC read: endpoint IN is null")
            return -1
        }
        val ret = synchronized(this) {
            conn.bulkTransfer(ep, dest, offset, length, timeoutMs)
        }
        // Only the received bytes are dumped as hex; for example offset=4 and ret=3 logs dest[4],
        // dest[5] and dest[6].
        if (ret > 0) {
            log(
                "CDC read: offset=$offset ret=$ret data=${
                    dest.copyOfRange(
                        offset,
                        offset + ret
                    ).joinToString(" ") { "%02x".format(it) }
                }"
            )
        } else {
            log("CDC read: offset=$offset ret=$ret")
        }
        return ret
    }

    // ── 描述信息 ──

    fun describeDevice(): String {
        // The mode is recomputed from the current VID/PID and not stored, and the version shown is
        // the bcdDevice read at setup.
        val dev = device ?: return "no device"
        return buildString {
            append("Name: ${dev.deviceName}")
            append("\nVID/PID: 0x${Integer.toHexString(dev.vendorId)} / 0x${Integer.toHexString(dev.productId)}")
            append("\nDevice Ver: 0x${Integer.toHexString(deviceVersion)}")
            append("\nInterfaces: ${dev.interfaceCount}")
            append("\nMode: ${currentMode(dev).name}")
        }
    }

    /**
     * Writes one line per interface, for example "[0] id=0 class=254 sub=1 eps=0", followed by an
     * {ep0x.. type=.. IN/OUT} entry for each endpoint.
     */
    fun dumpInterfaces(): String {
        val dev = device ?: return "no device"
        return buildString {
            for (i in 0 until dev.interfaceCount) {
                val intf = dev.getInterface(i)
                append("[$i] id=${intf.id} class=${intf.interfaceClass}")
                append(" sub=${intf.interfaceSubclass}")
                append(" eps=${intf.endpointCount}")
                // 端点详情
                for (j in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(j)
                    val dir = if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"
                    append(" {ep0x${
                        Integer.toHexString(ep.address)
                    } type=${ep.type} $dir}")
                }
                append('\n')
            }
        }
    }

    // ── 日志 ──

    private fun log(msg: String) {
        // Every message goes to logcat under TAG and also to the listener, if one is set.
        Log.i(TAG, msg)
        listener?.onUsbLog(msg)
    }

    companion object {
        /**
         * Used both in the receiver's filter and in the PendingIntent's intent; the two must stay
         * equal for permission results to arrive.
         */
        const val ACTION_USB_PERMISSION = "com.garnefen.dfu.USB_PERMISSION"
        private const val TAG = "OkraDfu.Usb"
        /**
         * The interface that setupDevice claims for every matched device, whatever its mode.
         */
        private const val DFU_INTERFACE_INDEX = 0
        /** 默认 HID interface index */
        private const val DEFAULT_HID_INTERFACE_INDEX = 1
    }
}
