/*
 * Same body as readNewVersion: returns the string produced by readFirmwareVersionWithRetry.
 */
package com.garnefen.dfu

suspend fun MainActivity.readVersionForCheck(): String =
    readFirmwareVersionWithRetry()
