package com.garnefen.dfu

import android.widget.TextView
import com.garnefen.dfu.stubs.Host
import org.robolectric.Robolectric

/** Starts MainActivity as the launcher does and waits for it to settle. */
fun launchApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Host.runUntil { true }
    return activity
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

fun MainActivity.log(): String = text(R.id.tvLog)

/** Turns the main looper until the log holds [line]. */
fun MainActivity.awaitLog(line: String) = try {
    Host.runUntil { log().contains(line) }
} catch (e: IllegalStateException) {
    throw AssertionError("no \"$line\" in the log:\n" + log())
}

/** Taps [button] of the dialog that is showing. */
fun clickDialog(button: Int) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    dialog.getButton(button).performClick()
    Host.runUntil { true }
}

fun MainActivity.click(id: Int) {
    findViewById<android.view.View>(id)!!.performClick()
    Host.runUntil { true }
}
