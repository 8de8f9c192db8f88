/*
 * Suspends until waitForNormalReconnect returns; any exception from that wait reaches the caller.
 */
package com.garnefen.dfu

suspend fun MainActivity.waitForNormalReconnectStep() {
    waitForNormalReconnect()
}
