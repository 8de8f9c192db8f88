/*
 * Starts firmware programming through dfu; no lock is taken and any exception reaches the caller.
 */
package com.garnefen.dfu

fun MainActivity.programDfuFirmware() {
    dfu.programFirmware()
}
