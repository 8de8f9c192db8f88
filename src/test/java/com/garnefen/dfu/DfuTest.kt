/*
 * Drives app.dfu.programFirmware against a watch plugged in with no firmware, so every test starts
 * with the app connected to its DFU bootloader. Tests hand it DfuImages images through load. They
 * then check what the watch holds afterwards, the mode the app reports, or the exact IOException
 * message when an image is refused.
 */
package com.garnefen.dfu

import com.garnefen.dfu.stubs.DfuImages
import com.garnefen.dfu.stubs.Host
import com.garnefen.dfu.stubs.Watch
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dfu against the watch's DfuSe bootloader, with the app connected to it. */
@RunWith(RobolectricTestRunner::class)
class DfuTest {
    private lateinit var app: MainActivity

    @Before
    fun connectInDfu() {
        Watch.reset(null)
        Watch.plug()
        app = launchApp()
        app.awaitLog("DFU device ready")
    }

    /**
     * Installs the image as the DFU session's file and returns it, so a test can read what parsing
     * set, such as maxBlockSize.
     */
    private fun load(image: ByteArray) = DfuFile("/f.dfu", "f.dfu", image).also { app.dfu.dfuFile = it }

    private fun expectFailure(message: String) {
        try {
            app.dfu.programFirmware()
            fail("programmed")
        } catch (e: IOException) {
            assertEquals(message, e.message)
        }
    }

    @Test
    fun theDeviceVersionPicksTheBlockSizeAndTheImageIsWrittenWhereItSays() {
        // The watch re-enumerates in DFU with bcdDevice 0x2200, and the file's maxBlockSize must
        // then come out as 2048. After programming, the watch leaves DFU and reports the 3.0.0
        // version carried in the written payload.
        Watch.unplug()
        Watch.dfuBcdDevice = 0x2200
        Watch.plug(dfu = true)
        Host.runUntil { app.currentMode() == UsbHelper.Mode.DFU }
        val file = load(DfuImages.image("3.0.0"))
        app.dfu.programFirmware()
        assertEquals(2048, file.maxBlockSize)
        Host.runUntil { app.currentMode() == UsbHelper.Mode.NORMAL }
        assertEquals("3.0.0", Watch.firmwareVersion)
    }

    @Test
    fun aReadProtectedWatchIsUnprotectedFirst() {
        Watch.readProtected = true
        load(DfuImages.image("3.0.0"))
        app.dfu.programFirmware()
        assertTrue(app.log().contains("device is read-protected, removing RDP"))
        assertFalse(Watch.readProtected)
        Host.runUntil { app.currentMode() == UsbHelper.Mode.DFU }
        assertEquals(null, DfuImages.versionIn(Watch.flash))
    }

    @Test
    fun imagesThatDoNotFitAreRefused() {
        load(DfuImages.build(DfuImages.payload("3.0.0"), pid = 0x5750))
        // The file's ids print as vid shifted left 16 bits, or-ed with pid, in hex. So vid 0x0483
        // with pid 0x5750 gives 0x4835750, set against 0x483df11.
        expectFailure("PID/VID mismatch: file=0x4835750, expected=0x483df11")
        load(DfuImages.build(DfuImages.payload("3.0.0"), address = 0x08100000))
        expectFailure("firmware too large")
    }

    @Test
    fun aFlashThatDoesNotTakeTheImageFailsAfterThreeRetries() {
        Watch.stuckCell = 100
        load(DfuImages.image("3.0.0"))
        // The flash never verifies, so programming gives up after the third mass erase and rewrite
        // and leaves the watch in DFU.
        expectFailure("verify failed after 3 retries")
        assertTrue(app.log().contains("re-programming: mass erase + writeImage (retry 3/3)"))
        assertTrue(Watch.inDfu)
    }
}
