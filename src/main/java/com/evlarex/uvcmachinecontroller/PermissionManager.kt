/*
 * Picks the runtime permissions that Bluetooth device search needs, then checks or requests them
 * through one shared instance. From Android 12 (API S) the set is scan plus connect; before that
 * it is fine location only. The check passes only when every permission in the set is granted. The
 * request result returns to the given activity under AppContext.REQUEST_SEARCH_BT.
 */
package com.evlarex.uvcmachinecontroller

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evlarex.uvcmachinecontroller.util.AppContext

/**
 * Runtime permissions that searching for Bluetooth devices needs on the running SDK.
 */
class PermissionManager {

    companion object {
        private val instance = PermissionManager()

        fun getInstance(): PermissionManager {
            return instance
        }
    }

    /**
     * Chosen once when the singleton is built, since the SDK level cannot change while the app
     * runs.
     */
    private val searchPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun CheckSearchBluetoothDevicePermission(): Boolean {
        return searchPermissions.all {
            ContextCompat.checkSelfPermission(AppContext.applicationContext(), it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun RequestSearchBluetoothDevicePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, searchPermissions, AppContext.REQUEST_SEARCH_BT)
    }
}
