package com.garnefen.dfu

/**
 * Leaves DFU mode, then appends the "DFU exited" line to the activity console.
 */
suspend fun leaveDfuModeAndLog(activity: MainActivity) {
    activity.dfu.leaveDfuMode()
    // Logged only after leaveDfuMode returns; if it throws, no line appears.
    activity.appendLog(activity.getString(R.string.log_dfu_exited))
}
