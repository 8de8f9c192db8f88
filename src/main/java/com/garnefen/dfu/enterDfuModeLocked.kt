/*
 * Holds hidCommandLock during the enter-DFU command, so commands synchronized on that lock cannot
 * interleave with it.
 */
package com.garnefen.dfu

fun MainActivity.enterDfuModeLocked(): Boolean =
    synchronized(hidCommandLock) { hidCmd.enterDfuMode() }
