/*
 * Opens the dashboard tab over one connected UvcMachine and checks that its log view mirrors
 * DashboardFragment.logHistory, that the reset count follows errorLog calls, that the view model's
 * text has a single observer, and that each test button writes its packet to the machine.
 */
package com.evlarex.uvcmachinecontroller

import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.evlarex.uvcmachinecontroller.ui.dashboard.DashboardFragment
import com.evlarex.uvcmachinecontroller.ui.dashboard.DashboardViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun eachButtonSendsItsPacketToTheConnectedMachines() {
        val (machine, main) = AppHost.startWithMachine()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        AppHost.run(100)
        assertEquals(DashboardFragment.logHistory, main.findViewById<TextView>(R.id.text_dashboard).text.toString())
        assertEquals("Reset Count : 0", main.findViewById<TextView>(R.id.txt_error_log).text.toString())
        val fragment = DashboardFragment.instance!!
        // Three errorLog calls raise the shown count from 0 to 3, while the log text keeps
        // matching logHistory.
        repeat(3) { fragment.updateText("line $it\n"); fragment.errorLog("setup") }
        assertEquals(DashboardFragment.logHistory, main.findViewById<TextView>(R.id.text_dashboard).text.toString())
        assertEquals("Reset Count : 3", main.findViewById<TextView>(R.id.txt_error_log).text.toString())
        // Reads LiveData's private observer map; one entry means showing the tab did not register
        // the fragment as an observer twice.
        val observers = ReflectionHelpers.getField<Any>(ViewModelProviders.of(fragment).get(DashboardViewModel::class.java).text, "mObservers")
        assertEquals(1, ReflectionHelpers.callInstanceMethod<Int>(observers, "size"))

        machine.received.clear()
        for (button in listOf("Version", "Start", "Start 3", "Stop", "State", "Button 3", "Reset", "Name", "Password", "Speaker", "Motion", "UVC"))
            AppHost.click(main.window.decorView, button)
        // The UvcMachine reads on its own thread, so the sleep lets it take every packet before
        // the list is compared.
        Thread.sleep(500)
        // Packets are compared in click order, each as its command byte then its data; Name and
        // Password carry the character codes of their text.
        assertEquals(listOf(listOf(0x01, 0), listOf(0x02, 0, 8, 5, 10, 0, 15), listOf(0x03, 2), listOf(0x04, 0), listOf(0x05, 0),
            listOf(0x06, 2, 0, 8, 5, 10, 0, 15), listOf(0x07, 0), listOf(0x08) + "TestC".map { it.code },
            listOf(0x09) + "9999".map { it.code }, listOf(0x0A, 8, 0xFC), listOf(0xF1, 1), listOf(0xF2, 1)), machine.received)
    }
}
