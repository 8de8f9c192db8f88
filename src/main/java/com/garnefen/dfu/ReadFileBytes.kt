package com.garnefen.dfu

import java.io.File

/**
 * Read the cached firmware file for one flash attempt.
 */
suspend fun readFileBytes(file: File): ByteArray = file.readBytes()
