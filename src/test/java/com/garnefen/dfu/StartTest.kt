/*
 * The watch runs 1.0.0 and is plugged in before launch. The app must connect on its own, read the
 * firmware version and show it in the status, details and version views.
 */
package com.garnefen.dfu

import com.garnefen.dfu.stubs.Watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun plugIn() {
        Watch.reset("1.0.0")
        Watch.plug()
    }

    @Test
    fun startConnectsAndShowsTheWatch() {
        val app = launchApp()
        app.awaitLog("Firmware version: 1.0.0")

        assertEquals("Connected", app.text(R.id.tvDeviceStatus))
        val details = app.text(R.id.tvDeviceDetails)
        // Ids print in hex without leading zeros, so 0x0483 shows as 0x483.
        assertTrue(details, details.contains("VID/PID: 0x483 / 0x5750") && details.contains("Mode: NORMAL"))
        assertTrue(details, details.endsWith("Firmware: 1.0.0"))
        assertEquals("1.0.0", app.text(R.id.tvCurrentVersion))
        assertTrue(app.log(), app.log().contains("USB ready, mode NORMAL"))
    }
}
