package com.garnefen.dfu

/**
 * Wait for the watch to return to normal USB mode.
 */
suspend fun MainActivity.awaitReconnection() {
    // Any failure thrown while waiting reaches the caller unchanged.
    waitForNormalReconnect()
}
