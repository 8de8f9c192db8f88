/*
 * Tests the check-for-updates and update-now flow of the action button against a FirmwareServer
 * offering 1.0.0 and 1.1.0. Before each test the watch is plugged in running 1.0.0, and the app is
 * launched and has read that version. check taps the button and waits for the result panel; the
 * outcome is then read from the result title, message and button label. Other tests cover a full
 * install, a download whose MD5 no longer matches, and entering and leaving DFU from the advanced
 * buttons.
 */
package com.garnefen.dfu

import android.content.DialogInterface
import android.view.View
import com.garnefen.dfu.stubs.FirmwareServer
import com.garnefen.dfu.stubs.Host
import com.garnefen.dfu.stubs.Watch
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val server = FirmwareServer("1.0.0", "1.1.0")
    private lateinit var app: MainActivity

    @Before
    fun start() {
        server.start()
        Watch.reset("1.0.0")
        Watch.plug()
        app = launchApp()
        app.awaitLog("Firmware version: 1.0.0")
    }

    /**
     * close also clears the proxy properties, including the ones checkEndsInItsOutcome points at a
     * closed port.
     */
    @After
    fun stop() = server.close()

    private fun check() {
        app.click(R.id.btnAction)
        // The result panel becoming visible is the sign that a check has finished.
        Host.runUntil { app.findViewById<View>(R.id.layoutResult)!!.visibility == View.VISIBLE }
    }

    @Test
    fun checkFindsTheNewerFirmware() {
        check()
        assertEquals("Update available", app.text(R.id.tvResultTitle))
        assertEquals("1.1.0", app.text(R.id.tvLatestVersion))
        assertTrue(app.text(R.id.tvUpdateInfo).startsWith("Version: 1.1.0\nDevice : VENICE_IPA_APROW"))
        assertEquals("Update now", app.text(R.id.btnAction))
        for (line in listOf("Device kind: VENICE_IPA_APROW", "Model: VW200-EU", "New version found: 1.1.0")) {
            assertTrue(line, app.log().contains(line))
        }
    }

    @Test
    fun checkEndsInItsOutcome() {
        // Reconnecting with 1.1.0 makes the watch as new as the newest catalogue entry, so the
        // server lists nothing newer.
        Watch.reset("1.1.0")
        Watch.unplug()
        Watch.plug()
        app.awaitLog("Firmware version: 1.1.0")
        check()
        assertEquals("Firmware is up to date", app.text(R.id.tvResultTitle))
        assertEquals("Check for updates", app.text(R.id.btnAction))

        // Each step from here breaks one more link, and each maps to its own message. First the
        // server answers 500. Then it is stopped and the proxy properties are cleared. Next the
        // proxy points at a port that was bound and released, so nothing listens on it. Last, the
        // watch stops answering HID.
        server.failWith = 500
        check()
        assertEquals("Network error", app.text(R.id.tvResultTitle))
        assertTrue(app.text(R.id.tvResultMessage).startsWith("The server answered with an error: HTTP 500"))
        assertEquals("Retry", app.text(R.id.btnAction))

        server.close()
        check()
        assertEquals("No network connection", app.text(R.id.tvResultMessage))

        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("http.proxyHost", java.net.InetAddress.getLoopbackAddress().hostAddress)
        System.setProperty("http.proxyPort", closedPort.toString())
        check()
        assertEquals("The update server cannot be reached", app.text(R.id.tvResultMessage))

        Watch.answersHid = false
        check()
        assertEquals("Check failed", app.text(R.id.tvResultTitle))
        assertEquals("The watch's firmware information could not be read", app.text(R.id.tvResultMessage))
    }

    @Test
    fun updateNowInstallsTheNewFirmware() {
        check()
        // The button now reads "Update now", and nothing is downloaded until the confirmation
        // dialog is accepted.
        app.click(R.id.btnAction)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        Host.runUntil(60_000) { app.text(R.id.tvResultTitle) != "Update available" }

        assertEquals(app.log(), "Update complete", app.text(R.id.tvResultTitle))
        assertEquals("The watch now runs firmware 1.1.0.", app.text(R.id.tvResultMessage))
        assertEquals("Done", app.text(R.id.btnAction))
        assertEquals("1.1.0", Watch.firmwareVersion)
        assertEquals("Connected", app.text(R.id.tvDeviceStatus))
        // A successful install keeps the image as recovery.dfu in filesDir.
        assertTrue(File(app.filesDir, "recovery.dfu").exists())
        // The log must show every step of the install: download, switch to DFU, erase, write and
        // restart.
        for (line in listOf("Downloading firmware 1.1.0", "Switching the watch to DFU mode", "erase done",
                "write complete", "Installed, the watch is restarting", "Done")) {
            assertTrue(line, app.log().contains(line))
        }
    }

    @Test
    fun aDamagedDownloadIsNotInstalled() {
        server.damageFiles = true
        check()
        app.click(R.id.btnAction)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        Host.runUntil { app.text(R.id.tvResultTitle) != "Update available" }

        assertEquals("Update failed", app.text(R.id.tvResultTitle))
        // The MD5 is checked before the watch is switched, so a damaged download leaves the watch
        // out of DFU.
        assertEquals("The downloaded firmware is damaged (MD5 mismatch)", app.text(R.id.tvResultMessage))
        assertEquals("Retry", app.text(R.id.btnAction))
        assertFalse(Watch.inDfu)
    }

    @Test
    fun enterAndLeaveDfu() {
        repeat(5) { app.click(R.id.btnAdvanced) }
        app.click(R.id.btnEnterDfu)
        Host.runUntil { app.text(R.id.tvDeviceStatus) == "Connected in DFU mode" }
        assertTrue(app.log().contains("Enter-DFU command sent"))
        // Entering DFU from the advanced button raises no recovery prompt.
        assertEquals(null, ShadowDialog.getLatestDialog())

        app.click(R.id.btnLeaveDfu)
        app.awaitLog("DFU mode exited")
        Host.runUntil { app.text(R.id.tvDeviceStatus) == "Connected" }
        // Leaving DFU brings back the 1.0.0 firmware unchanged.
        assertEquals("1.0.0", Watch.firmwareVersion)
    }
}
