package com.garnefen.dfu

/**
 * Flash the cached firmware while the watch is in DFU mode.
 */
private suspend fun MainActivity.programCachedFirmware() = dfu.programFirmware()
