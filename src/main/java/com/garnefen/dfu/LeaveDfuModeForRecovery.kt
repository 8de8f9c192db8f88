package com.garnefen.dfu

/**
 * Send the DFU-to-normal command as part of the recovery flow.
 */
suspend fun MainActivity.leaveDfuModeForRecovery() = dfu.leaveDfuMode()
