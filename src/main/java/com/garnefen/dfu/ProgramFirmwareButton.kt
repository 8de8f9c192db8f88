package com.garnefen.dfu

/**
 * Flash the firmware from the program button.
 */
private suspend fun MainActivity.programFirmwareButton() = dfu.programFirmware()
