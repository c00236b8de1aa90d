/*
 * Opens a machine's settings screen through AppHost.openSettings and checks that it reads the
 * version and the three button settings from the UvcMachine, that Save writes edited rows back as
 * 0x06 packets, and that only the selected machine is asked for its version.
 */
package com.evlarex.uvcmachinecontroller

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceSettingTest {
    /** Each setting row as "name delay duration". */
    private fun rows(screen: DeviceSettingActivity) = screen.main_config.children.map {
        // Reads each row's name, delay and duration text in that order, joined by spaces.
        listOf(R.id.txt_action_name, R.id.edit_delay, R.id.edit_duration).joinToString(" ") { id -> it.findViewById<TextView>(id).text }
    }.toList()

    @Test
    fun settingsAreReadEditedAndSentToThatMachine() {
        val (machine, main) = AppHost.startWithMachine()
        // Delay 90 s and duration 601 s show as 2 and 11, so the screen rounds seconds up to whole
        // minutes; the defaults 0/300 and 120/900 show as 0 5 and 2 15.
        machine.settings[1] = machine.setting(1, 90, 601)

        val controller = AppHost.openSettings(main)
        val screen = controller.get()
        assertEquals("UVC-01", screen.findViewById<TextView>(R.id.txt_device_name).text.toString())
        // 2.5 s lets the app ask for and receive both the version and the settings, after which
        // the loading bar is gone.
        AppHost.run(2500)
        assertEquals("Version:1.2.3", screen.txt_version.text.toString())
        assertEquals(View.GONE, screen.bar_loading.visibility)
        assertEquals(listOf("Action 1 0 5", "Action 2 2 11", "Action 3 2 15"), rows(screen))

        screen.main_config.getChildAt(0).findViewById<EditText>(R.id.edit_delay).setText("3")
        screen.main_config.getChildAt(0).findViewById<EditText>(R.id.edit_duration).setText("7")
        screen.main_config.getChildAt(1).findViewById<EditText>(R.id.edit_delay).setText("") // left empty: that row is not sent
        AppHost.click(screen.window.decorView, "Save")
        AppHost.run(500)
        assertEquals("Setting updated", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        // Rows 0 and 2 are sent; row 1, with its delay emptied, is not.
        assertEquals(2, machine.received.count { it[0] == 0x06 })
        // 3 and 7 minutes are written as 180 s and 420 s, the latter as high byte 1 and low byte
        // 164, while the 20 and 10 read from the machine are kept.
        assertEquals(listOf(0, 0, 180, 20, 10, 1, 164), machine.settings[0])

        val again = AppHost.openSettings(main).get()
        AppHost.run(2500)
        // A fresh screen reads the machine's stored settings back and shows the saved values.
        assertEquals(listOf("Action 1 3 7", "Action 2 2 11", "Action 3 2 15"), rows(again))
    }

    @Test
    fun theVersionIsAskedOfThatMachineOnly() {
        AppHost.reset("en")
        val machine = AppHost.savedMachine("UVC-01", "00:11:22:33:44:01")
        AppHost.savedDevice("UVC-02", "00:11:22:33:44:02") // on Robolectric's one socket: the stand-in reads what is sent to either
        val main = AppHost.start().get()
        AppHost.run(1500)
        AppHost.openSettings(main)
        AppHost.run(1000)
        // UVC-02 shares the socket, so a single version request shows that opening UVC-01's
        // settings asked no other machine.
        assertEquals(1, machine.received.count { it[0] == 0x01 })
    }
}
