package com.garnefen.dfu

/**
 * Send the reboot-to-DFU command under the shared HID command lock and log it.
 */
suspend fun MainActivity.enterDfuModeAndLog() {
    synchronized(hidCommandLock) {
        hidCmd.enterDfuMode()
    }
    // Logged after the lock is released, so logging never holds hidCommandLock.
    appendLog(getString(R.string.log_enter_dfu_sent))
}
