/*
 * Returns resolveDeviceInfo's three strings as they come, or null whenever that call yields null.
 */
package com.garnefen.dfu

suspend fun MainActivity.checkOnlineUpdateDeviceInfo(): Triple<String, String, String>? =
    resolveDeviceInfo()
