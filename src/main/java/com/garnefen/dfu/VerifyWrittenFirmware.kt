package com.garnefen.dfu

/**
 * Prepares the written image for verification, then logs whether it checks
 * out in the activity console.
 */
suspend fun verifyWrittenFirmware(activity: MainActivity) {
    activity.dfu.verifyAndPrepare()
    // Read only after verifyAndPrepare returns; if it throws, nothing is logged.
    val ok = activity.dfu.isWrittenImageOk()
    activity.appendLog(if (ok) "firmware OK ✓" else "firmware MISMATCH ✗")
}
