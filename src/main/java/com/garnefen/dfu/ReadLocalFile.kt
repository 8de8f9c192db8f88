package com.garnefen.dfu

import android.net.Uri

/**
 * Parse the firmware file selected by the user.
 */
suspend fun MainActivity.readLocalFile(uri: Uri): DfuFile = readDfuFile(uri)
