/*
 * Runs the app's firmware-installing paths end to end. FirmwareServer offers 1.0.0 and 1.1.0, and
 * the watch is reset to 1.0.0 but left unplugged, so each test plugs it in when needed. The tests
 * cover recovering a watch found in its bootloader, installing a file chosen in the document
 * picker, refusing a damaged file, and the advanced program and verify buttons. After an install,
 * a test breaks the watch again to see which firmware the recovery prompt then offers.
 */
package com.garnefen.dfu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garnefen.dfu.stubs.DfuImages
import com.garnefen.dfu.stubs.FirmwareServer
import com.garnefen.dfu.stubs.Host
import com.garnefen.dfu.stubs.Watch
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FlashJobsTest {
    private val server = FirmwareServer("1.0.0", "1.1.0")

    @Before
    fun start() {
        server.start()
        Watch.reset("1.0.0")
    }

    @After
    fun stop() = server.close()

    /**
     * Reads the message view of the newest AlertDialog, which in these tests is the recovery
     * prompt.
     */
    private fun dialogMessage(): String = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Breaks the watch's firmware and plugs it in again: it comes back in its bootloader. */
    private fun breakWatch() {
        Watch.unplug()
        // With the flash overwritten while unplugged, the next plug finds no firmware to run.
        Watch.flash.fill(0xFF.toByte())
        Watch.plug()
    }

    private fun MainActivity.selectFile(bytes: ByteArray) {
        // Counts the answers logged so far. Splitting on both phrases gives one more part than
        // their occurrences, so a log with one "File selected" splits into two. The wait below
        // therefore ends on the next success or failure alike.
        val answers = log().split("File selected", "Cannot open the file").size
        click(R.id.btnSelectFile)
        val pick = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val file = File(cacheDir, "picked.dfu").apply { writeBytes(bytes) }
        // Answers the picker as the system would, with a file: URI to the copy in the cache
        // directory.
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Host.runUntil { log().split("File selected", "Cannot open the file").size > answers }
    }

    @Test
    fun recoveryDownloadsTheNewestFirmwareWhenNoneIsSaved() {
        Watch.reset(null)
        Watch.plug()
        val app = launchApp()
        assertEquals("The watch is in DFU mode and no firmware is saved. Download the latest firmware to recover it?",
            dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        app.awaitLog("Device restored, firmware 1.1.0")
        // With nothing saved, recovery fetches the newest catalogue entry, 1.1.0.
        assertTrue(app.log().contains("Downloading firmware for recovery"))

        breakWatch()
        Host.runUntil { app.log().contains("Watch found in DFU mode\n") }
        // The downloaded image was kept, so the second prompt offers it by version instead of
        // offering a download.
        assertEquals("The watch is in DFU mode. Install the saved firmware 1.1.0 to recover it?", dialogMessage())
    }

    @Test
    fun aSelectedFileIsInstalledAndKeptForRecovery() {
        Watch.plug()
        val app = launchApp()
        app.awaitLog("Firmware version: 1.0.0")
        app.selectFile(DfuImages.image("1.2.0"))
        assertEquals("Local firmware file ready to install", app.text(R.id.tvResultTitle))
        assertTrue(app.log().contains("File selected: picked.dfu"))
        assertTrue(app.log().contains("Element: 0x8000000 len=6000 B"))

        app.click(R.id.btnAction)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The whole install gets a longer limit of 60 000. The log is the assertion message, so a
        // failure shows what happened.
        Host.runUntil(60_000) { app.text(R.id.tvResultMessage).isNotEmpty() }
        assertEquals(app.log(), "The watch now runs firmware 1.2.0.", app.text(R.id.tvResultMessage))
        assertTrue(app.log().contains("Using the local firmware file picked.dfu"))

        breakWatch()
        Host.runUntil { app.log().contains("Watch found in DFU mode\n") }
        // A picked file becomes the saved firmware, and the prompt then names no version for it.
        assertEquals("The watch is in DFU mode. Install the saved firmware to recover it?", dialogMessage())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        app.awaitLog("Device restored, firmware 1.2.0")
    }

    @Test
    fun aDamagedFileIsRefused() {
        val app = launchApp()
        app.selectFile(DfuImages.image("1.2.0").also { it[500]++ })
        assertEquals("Cannot open the file: DFU CRC check failed", app.text(R.id.tvResultTitle))
        assertEquals("Check for updates", app.text(R.id.btnAction))
    }

    @Test
    fun programAndVerifyInDfuMode() {
        Watch.plug()
        val app = launchApp()
        app.awaitLog("Firmware version: 1.0.0")
        repeat(5) { app.click(R.id.btnAdvanced) }
        app.selectFile(DfuImages.image("1.3.0"))
        app.click(R.id.btnEnterDfu)
        Host.runUntil { Watch.inDfu && app.text(R.id.tvDeviceStatus) == "Connected in DFU mode" }

        app.click(R.id.btnProgram)
        app.awaitLog("Firmware version: 1.3.0")
        assertTrue(app.log().contains("option bytes written"))

        app.click(R.id.btnEnterDfu)
        Host.runUntil { app.text(R.id.tvDeviceStatus) == "Connected in DFU mode" }
        app.click(R.id.btnVerify)
        app.awaitLog("firmware OK ✓")
        assertTrue(app.log().contains("Target : Internal Flash"))

        app.selectFile(DfuImages.image("1.4.0"))
        app.click(R.id.btnVerify)
        // The selected file is now 1.4.0 while the flash still holds 1.3.0, so verification must
        // report a mismatch.
        app.awaitLog("firmware MISMATCH ✗")
    }
}
