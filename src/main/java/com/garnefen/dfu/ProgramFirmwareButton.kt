package com.garnefen.dfu

/**
 * Flash the firmware from the program button.
 */
suspend fun MainActivity.programFirmwareButton() = dfu.programFirmware()
