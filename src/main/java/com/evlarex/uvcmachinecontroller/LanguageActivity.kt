/*
 * Lets the user pick an app language and skips the picker once one is saved. When a language is
 * stored in prefs, it becomes the default locale and resource configuration, and the activity
 * opens MainActivity and finishes itself.
 */
package com.evlarex.uvcmachinecontroller

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evlarex.uvcmachinecontroller.util.AppContext
import com.evlarex.uvcmachinecontroller.util.prefs
import java.util.Locale

class LanguageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_language)

        checkSelectedLanguage()
    }

    fun checkSelectedLanguage() {
        // An empty stored language means no choice yet, so the picker stays on screen.
        if (prefs.language != "") {
            val locale = Locale(prefs.language)
            Locale.setDefault(locale)
            val config: Configuration = AppContext.applicationContext().resources.configuration
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)

            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
    
    fun setLocale(languageCode: String) {
        // The choice is saved before it is applied, so the next launch goes straight to
        // MainActivity.
        prefs.language = languageCode
        checkSelectedLanguage()
    }

    fun onClickEn(view: View) {
        setLocale("en")
    }

    fun onClickCh(view: View) {
        setLocale("zh")
    }
}
