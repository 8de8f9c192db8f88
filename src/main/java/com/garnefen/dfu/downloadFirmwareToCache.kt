/*
 * Passes the firmware info to downloadToCache and returns its File, which may be null.
 */
package com.garnefen.dfu

import java.io.File

suspend fun MainActivity.downloadFirmwareToCache(info: FirmwareInfo): File? =
    downloadToCache(info)
