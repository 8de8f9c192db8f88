/*
 * Covers the USB side of the app, with the watch reset to 1.0.0 but not plugged in before each
 * test. The tests cover the permission prompt, unplugging and replugging, launching from the
 * attach intent, the five-tap unlock of the advanced buttons, the info dump, and the log's copy
 * and clear buttons. Each test plugs the watch in itself, before or after launch as it needs.
 */
package com.garnefen.dfu

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.garnefen.dfu.stubs.Host
import com.garnefen.dfu.stubs.Watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {
    @Before
    fun newWatch() = Watch.reset("1.0.0")

    @Test
    fun refusedPermissionIsAskedForAgain() {
        Watch.grantPermission = false
        Watch.plug()
        val app = launchApp()
        app.awaitLog("USB permission denied")
        // Exactly one registered receiver may listen for the permission answer, and it must carry
        // the RECEIVER_NOT_EXPORTED flag.
        val permissionReceiver = shadowOf(app.application).registeredReceivers
            .single { it.intentFilter.hasAction(UsbHelper.ACTION_USB_PERMISSION) }
        assertTrue(permissionReceiver.flags and Context.RECEIVER_NOT_EXPORTED != 0)
        assertEquals("USB permission needed", app.text(R.id.tvDeviceStatus))
        assertEquals("USB permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals("Authorize USB", app.text(R.id.btnAction))

        Watch.grantPermission = true
        // Accepting the dialog asks for permission again, which is now granted.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        app.awaitLog("Firmware version: 1.0.0")
        assertEquals("Connected", app.text(R.id.tvDeviceStatus))
        assertEquals("Check for updates", app.text(R.id.btnAction))
    }

    @Test
    fun unplugAndPlugAgain() {
        Watch.plug()
        val app = launchApp()
        app.awaitLog("Firmware version: 1.0.0")

        Watch.unplug()
        app.awaitLog("Device disconnected")
        assertEquals("Not connected", app.text(R.id.tvDeviceStatus))

        Watch.plug()
        Host.runUntil { app.text(R.id.tvDeviceStatus) == "Connected" }
        // After the replug, the details show the device's USB path.
        assertTrue(app.text(R.id.tvDeviceDetails).contains("/dev/bus/usb/001/002"))
    }

    @Test
    fun launchedByTheAttachIntentConnects() {
        Watch.plug()
        // Starts the activity with the intent sent when the watch is attached, instead of the
        // launcher's.
        val app = Robolectric.buildActivity(MainActivity::class.java, Watch.attachIntent()).setup().get()
        app.awaitLog("Firmware version: 1.0.0")
        assertEquals("Connected", app.text(R.id.tvDeviceStatus))
    }

    @Test
    fun advancedOptionsUnlockAfterFiveTaps() {
        Watch.plug()
        val app = launchApp()
        repeat(4) { app.click(R.id.btnAdvanced) }
        // Each tap before the fifth shows a toast with how many taps remain, so after four it
        // reads one.
        assertEquals("1 more taps", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, app.findViewById<View>(R.id.layoutAdvanced)!!.visibility)
        app.click(R.id.btnAdvanced)
        assertEquals("Advanced options unlocked", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.layoutAdvanced)!!.visibility)
    }

    @Test
    fun getInfoLogsWhatTheWatchReports() {
        Watch.plug()
        val app = launchApp()
        app.awaitLog("Firmware version: 1.0.0")
        app.click(R.id.btnGetInfo)
        // Waits for one line of the info dump, then checks that the others are in the log too.
        app.awaitLog("HID CmdVer : 1.1")
        for (line in listOf("Readiness  : true", "Firmware   : 1.0.0", "Hardware   : B2", "Serial     : WATCH0001",
                "Model      : VW-200", "Bootloader : 2.1", "HID Xfer   : 1.0")) {
            assertTrue(line, app.log().contains(line))
        }
        // The details must end with the firmware version that the dump reports.
        assertTrue(app.text(R.id.tvDeviceDetails).endsWith("Firmware: 1.0.0"))
    }

    @Test
    fun logIsCopiedAndCleared() {
        val app = launchApp()
        // Every log contains the empty string, so this only lets the launch settle.
        app.awaitLog("")
        app.click(R.id.btnClearLog)
        app.click(R.id.btnCopyLog)
        // With the log cleared, copy only shows a toast that the log is empty.
        assertEquals("The log is empty", ShadowToast.getTextOfLatestToast())

        Watch.plug()
        app.awaitLog("Firmware version: 1.0.0")
        app.click(R.id.btnCopyLog)
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip must hold the whole log text as shown.
        assertEquals(app.log(), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
