package com.garnefen.dfu

/**
 * Read the normal-mode firmware version through the shared retrying helper.
 */
private suspend fun MainActivity.readDeviceVersion(): String = readFirmwareVersionWithRetry()
