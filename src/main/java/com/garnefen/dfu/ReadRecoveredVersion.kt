package com.garnefen.dfu

/**
 * Read the firmware version the watch is running after a recovery flash attempt.
 */
suspend fun MainActivity.readRecoveredVersion(): String = readFirmwareVersionWithRetry()
