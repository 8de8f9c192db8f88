/*
 * Leaves DFU mode through dfu, adding no locking here; exceptions from that call reach the caller.
 */
package com.garnefen.dfu

fun MainActivity.leaveDfuModeStep() {
    dfu.leaveDfuMode()
}
