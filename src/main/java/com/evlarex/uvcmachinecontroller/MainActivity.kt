/*
 * Runs the main screen. A bottom navigation swaps Home, Dashboard or Notifications fragments into
 * one container. A device list is rebuilt from the saved bonded devices on every resume. Click
 * handlers send start or stop commands: each command is built by CommandManager and goes to the
 * address held in ViewMachineState.CheckedAddress. The companion instance lets other classes reach
 * the activity statically.
 */
package com.evlarex.uvcmachinecontroller

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evlarex.uvcmachinecontroller.manager.CMD_START_WITH_INDEX
import com.evlarex.uvcmachinecontroller.manager.CMD_STOP
import com.evlarex.uvcmachinecontroller.manager.CommandManager
import com.evlarex.uvcmachinecontroller.ui.customView.ActionButtonView
import com.evlarex.uvcmachinecontroller.ui.customView.ViewMachineState
import com.evlarex.uvcmachinecontroller.ui.dashboard.DashboardFragment
import com.evlarex.uvcmachinecontroller.ui.home.HomeFragment
import com.evlarex.uvcmachinecontroller.ui.notifications.NotificationsFragment
import com.evlarex.uvcmachinecontroller.util.AppTool
import com.evlarex.uvcmachinecontroller.util.prefs

class MainActivity : AppCompatActivity() {

    lateinit var main_device_list: LinearLayout

    companion object {
        /**
         * Assigned in the init block at construction, before onCreate, so main_device_list may
         * still be uninitialized when read through it.
         */
        var instance: MainActivity? = null
    }

    init {
        instance = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppTool.Tools.setupActionBar(this)

        main_device_list = findViewById(R.id.main_device_list)

        findViewById<ActionButtonView>(R.id.btn_add_device).setOnClickListener {
            startActivity(Intent(this, AddDeviceActivity::class.java))
        }

        findViewById<BottomNavigationView>(R.id.nav_view).setOnItemSelectedListener { item ->
            showFragment(when (item.itemId) {
                R.id.navigation_dashboard -> DashboardFragment()
                R.id.navigation_notifications -> NotificationsFragment()
                else -> HomeFragment()
            })
            // Returning true marks the tapped item as selected.
            true
        }
        // After recreation the fragment manager restores the previous fragment, so HomeFragment is
        // shown only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(HomeFragment())
        }
    }

    override fun onResume() {
        super.onResume()

        BluetoothManager.instance.CheckNotBondedDevices()

        // Cleared first so that repeated resumes do not append duplicate rows.
        main_device_list.removeAllViews()
        // Each entry's key is used as the device address and its value as the name shown in the
        // row.
        for (item in prefs.bondedDevices) {
            val machine = ViewMachineState(this)
            machine.findViewById<CheckBox>(R.id.chk_machine_name).text = item.value
            machine.deviceAddress = item.key
            main_device_list.addView(machine)
        }

        BluetoothManager.instance.QueryPairedDevices()
    }

    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.nav_host_fragment, fragment).commit()
    }

    /**
     * The five buttons map to zero-based indexes 0 to 4. The nullable View parameter matches the
     * signature android:onClick handlers need.
     */
    fun btn1Click(view: View?) {
        startWithIndex(0)
    }

    fun btn2Click(view: View?) {
        startWithIndex(1)
    }

    fun btn3Click(view: View?) {
        startWithIndex(2)
    }

    fun btn4Click(view: View?) {
        startWithIndex(3)
    }

    fun btn5Click(view: View?) {
        startWithIndex(4)
    }

    fun btnStopClick(view: View?) {
        // The stop request carries only the command byte, sent to whichever address CheckedAddress
        // holds.
        CommandManager().passCmdToBluetoothService(
            CommandManager().createNormalRequest(CMD_STOP.toUByte()), ViewMachineState.CheckedAddress)
    }

    /**
     * The index is sent as one unsigned byte with length 1. For example, btn3Click sends 2, while
     * an index of 256 would wrap to 0.
     */
    fun startWithIndex(index: Int) {
        CommandManager().passCmdToBluetoothService(
            CommandManager().createRequest(CMD_START_WITH_INDEX.toUByte(), 1, ubyteArrayOf(index.toUByte())),
            ViewMachineState.CheckedAddress)
    }

    /**
     * Passes the row's displayed name and stored address as the extras "DeviceName" and
     * "DeviceAddress".
     */
    fun goToDeviceSettingPage(view: ViewMachineState) {
        val intent = Intent(this, DeviceSettingActivity::class.java)
        intent.putExtra("DeviceName", view.findViewById<CheckBox>(R.id.chk_machine_name).text.toString())
        intent.putExtra("DeviceAddress", view.deviceAddress)
        startActivity(intent)
    }
}
