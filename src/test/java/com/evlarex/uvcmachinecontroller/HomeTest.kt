/*
 * Ticks one of two saved machines on the home screen and checks that the start buttons and the
 * stop button reach only ticked machines, reading the UvcMachine's recorded start indexes and stop
 * packets and the row text they lead to.
 */
package com.evlarex.uvcmachinecontroller

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun startAndStopGoToTheTickedMachinesOnly() {
        AppHost.reset("en")
        val machine = AppHost.savedMachine("UVC-01", "00:11:22:33:44:01")
        AppHost.savedDevice("UVC-02", "00:11:22:33:44:02")
        val main = AppHost.start().get()
        AppHost.run(1500)
        val row = main.main_device_list.getChildAt(0)
        assertEquals("UVC-02: Connected", AppHost.rowText(main.main_device_list.getChildAt(1)))
        // The index carried by each start packet, in the order sent.
        fun starts() = machine.received.filter { it[0] == 0x03 }.map { it[1] }

        row.findViewById<View>(R.id.chk_machine_name).performClick()
        for (button in listOf(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5)) main.findViewById<View>(button).performClick()
        AppHost.run(2500)
        // The UvcMachine holds settings only for indexes 0 to 2, so starts 3 and 4 are refused and
        // the row keeps the timer set by index 2.
        assertEquals(listOf(0, 1, 2, 3, 4), starts())
        assertEquals("UVC-01: To start in 2min", AppHost.rowText(row)) // index 2: 120 s delay

        main.findViewById<View>(R.id.btn_stop).performClick()
        AppHost.run(2500)
        assertEquals(1, machine.received.count { it[0] == 0x04 })
        assertEquals("UVC-01: Connected", AppHost.rowText(row))

        // A second click unticks the machine, so the start and stop that follow send nothing.
        row.findViewById<View>(R.id.chk_machine_name).performClick()
        main.findViewById<View>(R.id.btn_1).performClick()
        main.findViewById<View>(R.id.btn_stop).performClick()
        AppHost.run(500)
        assertEquals(listOf(0, 1, 2, 3, 4), starts())
        assertEquals(1, machine.received.count { it[0] == 0x04 })
    }
}
