/*
 * Persists the given firmware file through persistFirmwareForRecovery and returns that call's
 * DfuFile unchanged.
 */
package com.garnefen.dfu

suspend fun MainActivity.cacheFirmwareForRecovery(localFile: DfuFile): DfuFile =
    persistFirmwareForRecovery(localFile)
