/*
 * Lists nearby Bluetooth devices found by discovery and lets the user bond with one. Once bonding
 * succeeds, it saves the device's address and name to preferences and closes. onCreate registers a
 * receiver for discovery start, discovery finish and found-device broadcasts, then calls
 * onRefresh, which clears the list and either starts discovery or asks for permission. A tap
 * records the row in bondingIndex, and checkIsBonded, run after the tap and on every resume, acts
 * on that device's bond state. The receiver appends devices to deviceArray, the same list the
 * adapter displays.
 */
package com.evlarex.uvcmachinecontroller

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evlarex.uvcmachinecontroller.listAdapter.ListAdapterSearchBluetooth
import com.evlarex.uvcmachinecontroller.util.AppContext
import com.evlarex.uvcmachinecontroller.util.AppTool
import com.evlarex.uvcmachinecontroller.util.prefs

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddDeviceActivity : AppCompatActivity() {

    //Member
    lateinit var btn_floating_refresh: FloatingActionButton

    /**
     * The adapter is built on this same list, so changes made here show up once
     * notifyDataSetChanged is called.
     */
    var deviceArray: ArrayList<BluetoothDevice> = ArrayList()
    lateinit var search_device_list: ListView
    lateinit var search_device_list_adapter: ListAdapterSearchBluetooth

    /**
     * -1 means no device is pending; otherwise it is the position in deviceArray of the last
     * tapped row, which checkIsBonded reads.
     */
    var bondingIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        AppTool.Tools.setupActionBar(this, true)

        search_device_list = findViewById<ListView>(R.id.search_device_list)
        search_device_list_adapter = ListAdapterSearchBluetooth(this, deviceArray)
        search_device_list.adapter = search_device_list_adapter

        //監聽一般點擊事件
        search_device_list.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            if(deviceArray[position].createBond()){
                bondingIndex = position
            }
            else {
                // createBond returned false, for example because the device is already bonded. The
                // index is still recorded so checkIsBonded can detect that case; any other state
                // shows the wrong-device toast.
                bondingIndex = position
                if(!checkIsBonded()) {
                    val message = resources.getString(R.string.wrong_device)
                    AppTool.Tools.Toast(message)
                }
            }
        })

        //監聽長點擊事件
        search_device_list.setOnItemLongClickListener(AdapterView.OnItemLongClickListener { parent, view, position, id ->
            var selectedFromList = deviceArray[position]
            var message = selectedFromList.address
            AppTool.Tools.Toast(message)

            // Returning true consumes the long press, so the normal click handler does not also
            // run.
            true
        })

        btn_floating_refresh = findViewById<FloatingActionButton>(R.id.btn_floating_refresh)

        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Registered before onRefresh starts discovery, so the start broadcast reaches the
        // receiver. It is unregistered in onDestroy.
        registerReceiver(mReceiver, filter)

        onRefresh(null)
    }

    override fun onResume() {
        super.onResume()

        // Rechecks the pending device on every return to the foreground, so a bond that finished
        // while the activity was paused is saved.
        checkIsBonded()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            AppContext.REQUEST_SEARCH_BT -> {
                // all returns true on an empty array, so an empty result counts as granted. If a
                // rationale can be shown, onRefresh asks again; otherwise nothing happens.
                var isGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if(isGranted) {
                    BluetoothManager.instance.StartDiscovery()
                }
                else if (permissions.any { shouldShowRequestPermissionRationale(it) }) {
                    onRefresh(null)
                }
            }
        }
    }

    /**
     * Returns true while the pending device is bonding or bonded. Returns false when no index is
     * pending, when the index is out of range, or on BOND_NONE, which also clears the index.
     */
    fun checkIsBonded() :Boolean {
        if(bondingIndex != -1 && bondingIndex < deviceArray.size) {
            val device = deviceArray[bondingIndex]

            when (device.bondState) {
                BluetoothDevice.BOND_BONDING -> {
                    var message = resources.getString(R.string.connecting)
                    AppTool.Tools.Toast(message)

                    // Polls every 100 ms off the main thread until the state leaves BONDING. It
                    // then saves the device if bonded, or otherwise clears the pending index.
                    GlobalScope.launch {
                        while(device.bondState == BluetoothDevice.BOND_BONDING) {
                            delay(100)
                        }

                        when (device.bondState) {
                            BluetoothDevice.BOND_BONDED -> {
                                bonded(device)
                            }
                            else -> {
                                bondingIndex = -1
                            }
                        }

                    }

                    return true
                }
                BluetoothDevice.BOND_BONDED -> {
                    bonded(device)

                    return true
                }
                BluetoothDevice.BOND_NONE -> {
                    bondingIndex = -1
                }
            }
        }

        return false
    }

    /**
     * Works on a copy of the saved map and writes it back whole. A device bonded again overwrites
     * its earlier name under the same address.
     */
    fun bonded(device: BluetoothDevice) {
        val bondedDevices = prefs.bondedDevices.toMutableMap()
        val addr = device.address
        val name = device.name

        bondedDevices[addr] = name

        prefs.bondedDevices = bondedDevices


        // Posts the toast to the UI thread because bonded may be called from the polling
        // coroutine.
        runOnUiThread(Runnable() {
            AppTool.Tools.Toast(AppTool.Tools.getString(R.string.connected_device), 1)
        })

        finish()
    }

    fun onRefresh(view: View?) {
        // Emptying the list first means it shows only devices found by this scan.
        deviceArray.clear()
        search_device_list_adapter.notifyDataSetChanged()

        if (PermissionManager.getInstance().CheckSearchBluetoothDevicePermission()) {
            BluetoothManager.instance.StartDiscovery()
        } else {
            PermissionManager.getInstance().RequestSearchBluetoothDevicePermission(this)
        }
    }

    // BroadcastReceiver for discovery start/finish and ACTION_FOUND.
    private val mReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: android.content.Context, intent: Intent) {
            val action: String? = intent.action

            when (action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    btn_floating_refresh.hide()
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    btn_floating_refresh.show()
                }

                BluetoothDevice.ACTION_FOUND -> {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    val device: BluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                    // Skips devices with no name, addresses already saved as bonded, and devices
                    // already listed.
                    val deviceName = device.name
                    if(deviceName != null && deviceName.isNotEmpty()) {
                        val keys = prefs.bondedDevices.keys
                        if(keys.contains(device.address) == false && deviceArray.contains(device) == false) {
                            deviceArray.add(device)
                        }
                    }

                    // Runs for every found broadcast, even when nothing was added.
                    search_device_list_adapter.notifyDataSetChanged()
                }

            }
        }
    }

    override fun onDestroy() {
        // Discovery is stopped before the receiver is removed.
        BluetoothManager.instance.StopDiscovery()
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }
}
