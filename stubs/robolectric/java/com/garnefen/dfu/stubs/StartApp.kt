package com.garnefen.dfu.stubs

import com.garnefen.dfu.MainActivity
import com.garnefen.dfu.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs MainActivity under Robolectric, the app's host here, with the watch stand-in
 * plugged in and the firmware server stand-in up, and prints what the screen shows.
 * `mvn -q test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Watch.reset()
        Watch.plug()
        FirmwareServer("1.0.0", "1.1.0").start().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val unknown = activity.getString(R.string.version_unknown)
            Host.runUntil { activity.findViewById<android.widget.TextView>(R.id.tvCurrentVersion)!!.text != unknown }
            println(Host.screen(activity))
        }
    }
}
