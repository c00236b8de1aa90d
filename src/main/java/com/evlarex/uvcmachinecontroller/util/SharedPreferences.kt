/*
 * Wraps one private Android preferences file with typed properties; each getter returns the stored
 * value or a default, mostly from AppContext's companion, and each setter writes asynchronously
 * through apply(). The device map is kept as a single JSON object string.
 */
package com.evlarex.uvcmachinecontroller.util

import android.content.Context
import org.json.JSONObject

class SharedPreferences(context: Context) {
    private val PREFS_FILENAME = "com.evlarex.uvcmachinecontroller.prefs"
    private val DEVICE_MAP = "DEVICE_MAP"
    private val CHANNEL = "CHANNEL"
    private val INTERVAL = "INTERVAL"
    private val API_FREQUENCY = "API_FREQUENCY"
    private val LANGUAGE = "LANGUAGE"

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    val prefs: android.content.SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, 0)

    var bondedDevices: Map<String, String>
        get() {
            val map = mutableMapOf<String, String>()
            try {
                // Starts from an empty object when nothing is stored; a corrupt string or a
                // non-string value is caught and printed, returning the entries copied before the
                // failure.
                val obj = JSONObject(prefs.getString(DEVICE_MAP, JSONObject().toString())!!)
                for (key in obj.keys()) {
                    map[key] = obj[key] as String
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return map
        }
    set(value) { prefs.edit().putString(DEVICE_MAP, JSONObject(value).toString()).apply() }

    var channel: String
        get() = prefs.getString(CHANNEL, AppContext.channel)!!
        set(value) = prefs.edit().putString(CHANNEL, value).apply()

    var checkTimeInterval: Long
        get() = prefs.getLong(INTERVAL, AppContext.checkTimeInterval)
        set(value) = prefs.edit().putLong(INTERVAL, value).apply()

    var callApiFrequency: Long
        get() = prefs.getLong(API_FREQUENCY, AppContext.callApiFrequency)
        set(value) = prefs.edit().putLong(API_FREQUENCY, value).apply()

    var language: String
        get() = prefs.getString(LANGUAGE, "")!!
        set(value) = prefs.edit().putString(LANGUAGE, value).apply()

}
