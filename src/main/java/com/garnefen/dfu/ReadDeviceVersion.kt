package com.garnefen.dfu

/**
 * Read the normal-mode firmware version through the shared retrying helper.
 */
suspend fun MainActivity.readDeviceVersion(): String = readFirmwareVersionWithRetry()
