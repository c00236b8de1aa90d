/*
 * Keeps process-wide state: the Application stores itself as instance while being constructed,
 * then onCreate builds the preferences wrapper and reads the version name and code, which stay ""
 * and 0 if the package lookup fails.
 */
package com.evlarex.uvcmachinecontroller.util

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/**
 * Resolved on first access and cached, so reading it before onCreate assigns AppContext.prefs
 * throws.
 */
val prefs: SharedPreferences by lazy { AppContext.prefs!! }

class AppContext : Application() {
    init {
        // Assigned at construction so applicationContext() already has an instance when onCreate
        // calls it.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        prefs = SharedPreferences(AppContext.applicationContext())

        try {
            val packageInfo = AppContext.applicationContext().packageManager
                .getPackageInfo(packageName, 0)
            appVersionName = packageInfo.versionName
            appCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    companion object {
        private var instance: AppContext? = null
        var prefs: SharedPreferences? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

        var appVersionName = ""
        var appCode = 0

        val defaultLanguage = "en"
        val channel = "730158"
        val checkTimeInterval = 1000L
        val callApiFrequency = 5000L

        val REQUEST_ENABLE_BT = 10001
        val REQUEST_SEARCH_BT = 10002
    }
}
