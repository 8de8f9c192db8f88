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
fun MainActivity.awaitLog(line: String) = Host.runUntil { log().contains(line) }
