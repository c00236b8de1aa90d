/*
 * Runs the launcher from a reset app once per language, checks that the choice is saved and the
 * main screen is translated, then checks that a later launch finishes at once and goes straight to
 * MainActivity.
 */
package com.evlarex.uvcmachinecontroller

import android.widget.TextView
import com.evlarex.uvcmachinecontroller.util.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun firstStartAsksTheLanguageAndLaterStartsKeepIt() {
        for ((button, code, addMachine) in listOf(Triple("English", "en", "Add machine"), Triple("中文", "zh", "新增機器"))) {
            // reset() leaves the language empty, so the launcher stays and shows its buttons.
            AppHost.reset()
            val main = AppHost.start(button).get()
            assertEquals(code, prefs.language)
            assertEquals(addMachine, main.findViewById<TextView>(R.id.txt_action_name).text.toString())

            val again = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
            assertTrue(again.isFinishing)
            assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        }
    }
}
