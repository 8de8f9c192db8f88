/*
 * Reads device details over HID under the shared command lock, then stores the firmware version,
 * logs the summary and refreshes the device card on the UI thread.
 */
package com.garnefen.dfu

/**
 * Refresh the normal-mode device information card.
 */
suspend fun MainActivity.refreshDeviceInfo() {
    // Read every HID-derived field under the shared command lock.
    val (version, text) = synchronized(hidCommandLock) {
        // Read once so the returned version and the logged Firmware line always match.
        val currentVersion = hidCmd.firmwareVersion
        currentVersion to buildString {
            appendLine("Readiness  : ${hidCmd.readiness()}")
            appendLine("Firmware   : $currentVersion")
            appendLine("Hardware   : ${hidCmd.hardwareVersion}")
            appendLine("Serial     : ${hidCmd.serialNo}")
            appendLine("Model      : ${hidCmd.modelName}")
            appendLine("Bootloader : ${hidCmd.bootloaderVersion}")
            appendLine("HID Xfer   : ${hidCmd.hidTransferVersion}")
            append("HID CmdVer : ${hidCmd.hidCmdProtocolVersion}")
        }
    }
    currentDeviceVersion = version
    appendLog(text)
    // View updates are posted to the UI thread.
    runOnUiThread { updateDeviceCard(true, currentMode()) }
}
