/*
 * Forwards the four strings positionally, in this exact order, to firmwareApi.checkOtaUpdate and
 * returns its nullable result.
 */
package com.garnefen.dfu

suspend fun MainActivity.fetchFirmwareInfo(
    version: String,
    deviceKind: String,
    blVer: String,
    prodType: String
): FirmwareInfo? = firmwareApi.checkOtaUpdate(version, deviceKind, blVer, prodType)
