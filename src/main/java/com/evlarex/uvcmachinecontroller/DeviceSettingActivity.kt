/*
 * Shows and edits the button settings of one Bluetooth device. onCreate reads the device name and
 * address from the intent and asks for the firmware version once. Each onResume hides the
 * settings, shows the loading bar and asks for the button settings again. onReceiveButtonSetting
 * then rebuilds one ViewButtonSetting per record, and onClickConfig sends each view's values back
 * to the same address.
 */
package com.evlarex.uvcmachinecontroller

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evlarex.uvcmachinecontroller.manager.CMD_GET_BUTTON_SETTING
import com.evlarex.uvcmachinecontroller.manager.CMD_VERSION
import com.evlarex.uvcmachinecontroller.manager.CommandManager
import com.evlarex.uvcmachinecontroller.ui.customView.ViewButtonSetting
import com.evlarex.uvcmachinecontroller.util.AppTool

/**
 * Shows the button settings of a device and sends edited settings back to it.
 */
class DeviceSettingActivity : AppCompatActivity() {
    val buttonMaxCount = 3
    var address = ""

    /**
     * Holds the views built from the last reply, in record order, so onClickConfig can send each
     * one.
     */
    var buttonSettingArray = ArrayList<ViewButtonSetting>()

    lateinit var main_config: LinearLayout
    lateinit var bar_loading: ProgressBar
    lateinit var txt_version: TextView
    
    /**
     * instance points at the live activity from construction until onDestroy and is null
     * otherwise.
     */
    companion object {
        var instance : DeviceSettingActivity? = null
    }
    
    init {
        instance = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_setting)
        // Show the Up button in the action bar.
        AppTool.Tools.setupActionBar(this,true)

        findViewById<TextView>(R.id.txt_device_name).text = intent.getStringExtra("DeviceName")
        // The !! throws if the intent carries no "DeviceAddress" extra.
        address = intent.getStringExtra("DeviceAddress")!!

        main_config = findViewById(R.id.main_config)
        bar_loading = findViewById(R.id.bar_loading)
        txt_version = findViewById(R.id.txt_version)

        // The version is requested only here, once per creation, while the button settings are
        // requested on every resume.
        CommandManager().passCmdToBluetoothService(CommandManager().createNormalRequest(
            CMD_VERSION.toUByte()), arrayListOf(address))
    }

    override fun onResume() {
        super.onResume()

        main_config.visibility = View.GONE
        bar_loading.visibility = View.VISIBLE
        CommandManager().passCmdToBluetoothService(
            CommandManager().createNormalRequest(
            CMD_GET_BUTTON_SETTING.toUByte()), arrayListOf(address))
    }
    
    fun onReceiveButtonSetting(packetUdp: CommandManager.PacketUdp) {
        main_config.visibility = View.VISIBLE
        bar_loading.visibility = View.GONE

        // Views and the list are cleared so a repeated reply replaces the rows instead of
        // appending to them.
        main_config.removeAllViews()


        buttonSettingArray.clear()


        // The payload length is read big-endian from two bytes; for example [0, 21] gives 21
        // bytes, which is 3 records.
        val dataSize = (packetUdp.hdr.u16Len[0].toInt() * 256
                + packetUdp.hdr.u16Len[1].toInt())

        // Each button setting takes 7 bytes.
        val buttonCount = dataSize / 7

        buttonSettingArray.clear()

        var i = 0
        while (i < buttonCount) {
            // buttonMaxCount caps how many rows are shown; a value of -1 would remove the cap.
            if (buttonMaxCount != -1 && i >= buttonMaxCount) {
                break
            }

            val viewButtonSetting = ViewButtonSetting(this)

            // Per record, byte 0 is the index, bytes 1–2 the delay and bytes 5–6 the duration,
            // both big-endian; bytes 3–4 are not read here.
            viewButtonSetting.setIndex(packetUdp.data[7 * (i) + 0].toInt())

            val delay = packetUdp.data[7 * (i) + 1].toInt() * 256 +
                    packetUdp.data[7 * (i) + 2].toInt()

            val timing = packetUdp.data[7 * (i) + 5].toInt() * 256 +
                    packetUdp.data[7 * (i) + 6].toInt()

            // Seconds to minutes, rounded up.
            var minute = (delay / 60) + (if (delay % 60 != 0) 1 else 0)
            // For example, 90 seconds becomes 1 + 1 = 2 minutes and 120 seconds becomes exactly 2.
            var minuteTiming = (timing / 60) + (if (timing % 60 != 0) 1 else 0)

            viewButtonSetting.edit_delay.setText(minute.toString())
            viewButtonSetting.edit_duration.setText(minuteTiming.toString())

            // A height of 0 with weight 1 splits main_config evenly among the rows.
            viewButtonSetting.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f)

            buttonSettingArray.add(viewButtonSetting)

            main_config.addView(viewButtonSetting)
            i++
        }
    }

    /**
     * This method is called after [onCreate] when the navigation button is
     * tapped.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    fun onClickConfig(view: View) {
        for (setting in buttonSettingArray) {
            setting.sentCmdToTarget(address)
        }
    }

    fun setVersion(version : String) {
        txt_version.text = version
        txt_version.visibility = View.VISIBLE
    }
}
