package com.evlarex.uvcmachinecontroller

import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start on its host: README's start command runs this (it is not part of the test suite). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Empty unless a language is passed. With none saved, AppHost.start presses "English".
        AppHost.reset(System.getProperty("language", ""))
        AppHost.savedMachine("UVC-01", "00:11:22:33:44:55")
        val main = AppHost.start().get()
        // Time to connect and poll before the rows are printed.
        AppHost.run(3000)
        println("Main screen: " + main.title)
        for (row in main.main_device_list.children) println("  " + AppHost.rowText(row))
    }
}
