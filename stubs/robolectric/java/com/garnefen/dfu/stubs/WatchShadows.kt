package com.garnefen.dfu.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/**
 * Stand-in for the system's USB permission dialog: requestPermission answers with
 * Watch.grantPermission, and openDevice gives a connection to the plugged-in watch only with
 * permission.
 */
@Implements(UsbManager::class)
class WatchUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        if (!hasPermission(device) || device != Watch.device) return null
        return super.openDevice(device)?.also { Shadow.extract<WatchConnection>(it).session = Watch.session }
    }

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = Watch.grantPermission
        if (granted) grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}

/**
 * Stand-in for a USB connection to the watch: every transfer goes to Watch while the watch that it
 * was opened on is still on the bus, and fails (-1) after that.
 */
@Implements(UsbDeviceConnection::class)
class WatchConnection : ShadowUsbDeviceConnection() {
    var session = -1
    private val live get() = session == Watch.session && Watch.device != null

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean) = live

    @Implementation
    override fun releaseInterface(intf: UsbInterface) = live

    @Implementation
    protected fun getRawDescriptors(): ByteArray? = if (live) Watch.rawDescriptors() else null

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
    ) = if (live) Watch.control(requestType, request, value, buffer, length) else -1

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        if (live) Watch.bulk(endpoint.address, buffer, offset, length) else -1

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}
