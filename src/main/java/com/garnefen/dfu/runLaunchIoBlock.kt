/*
 * Runs the block inline in the caller's coroutine, with no dispatcher switch; its exceptions
 * propagate.
 */
package com.garnefen.dfu

suspend fun runLaunchIoBlock(block: suspend () -> Unit) {
    block()
}
