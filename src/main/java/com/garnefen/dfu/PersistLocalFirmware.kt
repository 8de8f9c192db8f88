package com.garnefen.dfu

/**
 * Store a copy of the selected local firmware so it can be used again for recovery.
 */
suspend fun MainActivity.persistLocalFirmware(file: DfuFile) = persistFirmwareForRecovery(file)
