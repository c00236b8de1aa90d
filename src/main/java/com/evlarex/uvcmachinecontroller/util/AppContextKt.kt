@file:JvmName("AppContextKt")

package com.evlarex.uvcmachinecontroller.util

val prefs: SharedPreferences by lazy { AppContext.prefs!! }
