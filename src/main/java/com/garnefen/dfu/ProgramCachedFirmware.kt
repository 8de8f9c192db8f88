package com.garnefen.dfu

/**
 * Flash the cached firmware while the watch is in DFU mode.
 */
suspend fun MainActivity.programCachedFirmware() = dfu.programFirmware()
