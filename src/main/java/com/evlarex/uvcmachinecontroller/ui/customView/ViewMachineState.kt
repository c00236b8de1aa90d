/*
 * One row of the main device list, showing a device's connection or work state with a selection
 * checkbox, a connect button and a settings icon. The current WorkStatus lives in machineState.
 * Each Set method updates it and, where needed, the status text, then UpdateUiByState switches
 * which widgets are visible on the UI thread. Assigning deviceAddress after construction binds the
 * row to a device and picks its starting state from BluetoothManager, while SetState applies
 * numeric status reports. Checked rows are tracked by address in a list shared by every instance.
 */
package com.evlarex.uvcmachinecontroller.ui.customView

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.iterator

import com.evlarex.uvcmachinecontroller.BluetoothManager
import com.evlarex.uvcmachinecontroller.MainActivity
import com.evlarex.uvcmachinecontroller.R
import com.evlarex.uvcmachinecontroller.status.WorkStatus

class ViewMachineState(context: Context) : ConstraintLayout(context) {
    companion object {
        /**
         * Shared by all rows, this list holds each checked address at most once; the deviceAddress
         * setter restores a row's checkbox from it.
         */
        var CheckedAddress: ArrayList<String> = ArrayList()

        fun GetViewByAddress(address: String, callback: (ViewMachineState) -> Unit) {
            // Every child of main_device_list is cast to ViewMachineState, so a child of any other
            // type throws. The callback runs for the first matching row only, and not at all when
            // no row matches.
            for (it in MainActivity.instance!!.main_device_list) {
                val machine = it as ViewMachineState
                if (machine.deviceAddress == address) {
                    callback(machine)
                    break
                }
            }
        }
    }

    private val chk_machine_name: CheckBox
    private val ico_machine_state: ImageView
    private val txt_machine_state: TextView
    private val btn_machine_state: Button
    private val img_device_setting: ImageView

    private var device_address: String = ""

    private var machineState: WorkStatus = WorkStatus.NOT_CONNECTED;
    var deviceAddress: String
        get() = device_address
        set(value) {
            device_address = value
            // Re-syncs the checkbox with the shared list for the new address. If this flips the
            // box, the listener's add or remove finds the list already in that state and changes
            // nothing.
            chk_machine_name.isChecked = CheckedAddress.contains(device_address)

            // A connecting thread takes priority. Otherwise, no thread for the address means
            // disconnected, and an existing thread means loading.
            if (BluetoothManager.instance.CheckThreadExistAddressConnecting(device_address)) {
                SetConnecting()
            } else {
                if (!BluetoothManager.instance.CheckThreadExistAddress(device_address)) {
                    SetDisconnect()
                } else {
                    SetLoading()
                }
            }
        }

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_machine_state, this, true)

        chk_machine_name = findViewById(R.id.chk_machine_name)
        ico_machine_state = findViewById(R.id.ico_machine_state)
        txt_machine_state = findViewById(R.id.txt_machine_state)
        btn_machine_state = findViewById(R.id.btn_machine_state)
        img_device_setting = findViewById(R.id.img_device_setting)

        // device_address is still empty at this point, so the real checked state comes later from
        // the deviceAddress setter.
        chk_machine_name.isChecked = CheckedAddress.contains(device_address)

        // The listener reads device_address when the box changes, so it always uses the row's
        // current address.
        chk_machine_name.setOnCheckedChangeListener { checkBox, _ ->
            if (checkBox.isChecked) {
                // add into array
                if (!CheckedAddress.contains(device_address)) CheckedAddress.add(device_address)
            } else {
                // remove from array
                CheckedAddress.remove(device_address)
            }
        }

        btn_machine_state.setOnClickListener {
            OnClickConnect(null)
        }

        img_device_setting.setOnClickListener {
            MainActivity.instance?.goToDeviceSettingPage(this)
        }

        // machineState starts as NOT_CONNECTED, so a new row shows only the connect button.
        UpdateUiByState()
    }

    fun UpdateUiByState() {
        // Visibility changes are posted to the UI thread through MainActivity, which must have an
        // instance or this throws.
        MainActivity.instance!!.runOnUiThread(
                    java.lang.Runnable {
                        when (machineState) {
                            WorkStatus.NOT_CONNECTED -> {
                                btn_machine_state.visibility = View.VISIBLE
                                txt_machine_state.visibility = View.GONE
                                ico_machine_state.visibility = View.INVISIBLE

                                img_device_setting.visibility = View.GONE
                            }
                            // IDLE is the only state that shows the settings icon and resets the
                            // text to the connected string.
                            WorkStatus.IDLE -> {
                                btn_machine_state.visibility = View.GONE
                                txt_machine_state.visibility = View.VISIBLE
                                ico_machine_state.visibility = View.INVISIBLE
                                txt_machine_state.text = resources.getText(R.string.device_states_connected)

                                img_device_setting.visibility = View.VISIBLE
                            }
                            // PAUSE also shows the state icon; its text comes from SetState.
                            WorkStatus.PAUSE -> {
                                btn_machine_state.visibility = View.GONE
                                txt_machine_state.visibility = View.VISIBLE
                                ico_machine_state.visibility = View.VISIBLE

                                img_device_setting.visibility = View.GONE
                            }
                            else -> {
                                // CONNECTING, LOADING, TIMER, WARNING, SERIOUS_WARNING,
                                // DISINFECTION and TESTING all land here and show only the text
                                // set by the caller.
                                btn_machine_state.visibility = View.GONE
                                txt_machine_state.visibility = View.VISIBLE
                                ico_machine_state.visibility = View.INVISIBLE

                                img_device_setting.visibility = View.GONE
                            }
                        }
                    })
    }

    fun GetState(): WorkStatus {
        return machineState
    }

    fun OnClickConnect(view: View?) {
        BluetoothManager.instance.QueryPairedDevices(device_address)
    }

    fun SetConnected() {
        machineState = WorkStatus.IDLE
        UpdateUiByState()
    }

    fun SetDisconnect() {
        machineState = WorkStatus.NOT_CONNECTED
        UpdateUiByState()
    }

    fun SetLoading() {
        machineState = WorkStatus.LOADING
        txt_machine_state.text = resources.getText(R.string.device_states_loading)
        UpdateUiByState()
    }

    fun SetConnecting() {
        machineState = WorkStatus.CONNECTING
        txt_machine_state.text = resources.getText(R.string.device_states_connecting)
        UpdateUiByState()
    }

    fun SetState(state: Int, totalDuration: Int, currentDuration: Int) {
        var timeText: String
        // Above 60 seconds the time is shown in minutes rounded up: 125 gives 2 + 1 = 3, while 120
        // gives 2. At 60 or less it stays in seconds.
        if (currentDuration > 60) {
            timeText = "${currentDuration / 60 + (if (currentDuration % 60 != 0) 1 else 0)}" + resources.getText(R.string.unit_minute).toString();
        } else {
            timeText = "$currentDuration" + resources.getText(R.string.unit_second).toString();
        }

        if (state == WorkStatus.IDLE.value) {
            machineState = WorkStatus.IDLE
            txt_machine_state.text = resources.getText(R.string.device_states_connected)
        } else if (state == WorkStatus.TIMER.value) {
            machineState = WorkStatus.TIMER
            var fmt = resources.getText(R.string.device_states_to_start_in).toString()
            txt_machine_state.text = String.format(fmt, timeText)
        } else if (state == WorkStatus.WARNING.value) {
            machineState = WorkStatus.WARNING
            var fmt = resources.getText(R.string.device_states_to_start_in).toString()
            txt_machine_state.text = String.format(fmt, timeText)

        } else if (state == WorkStatus.SERIOUS_WARNING.value) {
            machineState = WorkStatus.SERIOUS_WARNING
            var fmt = resources.getText(R.string.device_states_to_start_in).toString()
            txt_machine_state.text = String.format(fmt, timeText)

        } else if (state == WorkStatus.DISINFECTION.value) {
            machineState = WorkStatus.DISINFECTION
            // DISINFECTION formats the time with the remaining string instead.
            var fmt = resources.getText(R.string.device_states_remaining).toString()
            txt_machine_state.text = String.format(fmt, timeText)

        } else if (state == WorkStatus.PAUSE.value) {
            machineState = WorkStatus.PAUSE
            // PAUSE shows a fixed message, and the computed time is not used.
            txt_machine_state.text = resources.getText(R.string.device_states_motion_detected)
        }

        // A code matching none of these, such as TESTING's 5, leaves state and text as they were
        // but still refreshes visibility.
        UpdateUiByState()
    }
}
