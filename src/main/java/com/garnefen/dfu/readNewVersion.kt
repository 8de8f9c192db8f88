/*
 * Returns the string from readFirmwareVersionWithRetry; the body is identical to
 * readVersionForCheck.
 */
package com.garnefen.dfu

suspend fun MainActivity.readNewVersion(): String =
    readFirmwareVersionWithRetry()
