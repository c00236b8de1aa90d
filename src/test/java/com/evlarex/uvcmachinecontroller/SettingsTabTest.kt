/*
 * Opens and closes a machine's settings screen, then checks on the notifications tab that the app
 * version is shown, that Machine version still toasts the machine's reply, and that Reconnect
 * takes focus off the device id field.
 */
package com.evlarex.uvcmachinecontroller

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @Test
    fun machineVersionIsToastedAlsoAfterAMachineSettingsScreenClosed() {
        val main = AppHost.startWithMachine().second
        val settings = AppHost.openSettings(main)
        AppHost.run(1000)
        settings.get().onSupportNavigateUp()
        // The settings screen is fully destroyed here, so the toast that follows has to come
        // through the main screen's tab.
        settings.pause().stop().destroy()

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        AppHost.run(100)
        assertEquals("App Version:1.0 (1)", main.findViewById<TextView>(R.id.txt_version).text.toString())
        AppHost.click(main.window.decorView, "Machine version")
        AppHost.run(500)
        assertEquals("Version:1.2.3", ShadowToast.getTextOfLatestToast())

        val field = main.findViewById<View>(R.id.edit_device_id)
        field.requestFocus()
        AppHost.click(main.window.decorView, "Reconnect")
        // Tapping Reconnect clears focus from the device id field.
        assertFalse(field.hasFocus())
    }
}
