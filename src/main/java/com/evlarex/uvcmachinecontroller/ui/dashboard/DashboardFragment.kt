/*
 * Shows a scrolling device log with an error counter, and sends fixed commands to the machine over
 * Bluetooth. The log text and counters live in the companion object, so they outlive the view.
 * updateText and errorLog append to that shared state and redraw only once onCreateView has bound
 * the views. Each button handler builds a request with CommandManager, wraps it with
 * packetByteArray and hands it to passCmdToBluetoothService. The touch flag set by the scroll
 * view's listener decides whether new log text jumps to the bottom.
 */
package com.evlarex.uvcmachinecontroller.ui.dashboard

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.evlarex.uvcmachinecontroller.R
import com.evlarex.uvcmachinecontroller.manager.CMD_BUTTON_FACTORY_RESET
import com.evlarex.uvcmachinecontroller.manager.CMD_BUTTON_SETTING
import com.evlarex.uvcmachinecontroller.manager.CMD_CHANGE_BT_NAME
import com.evlarex.uvcmachinecontroller.manager.CMD_CHANGE_BT_PW
import com.evlarex.uvcmachinecontroller.manager.CMD_CHANGE_SPEAKER_VOLUME
import com.evlarex.uvcmachinecontroller.manager.CMD_GET_STATE
import com.evlarex.uvcmachinecontroller.manager.CMD_MOTION_SENSOR_SWITCHER
import com.evlarex.uvcmachinecontroller.manager.CMD_START
import com.evlarex.uvcmachinecontroller.manager.CMD_START_WITH_INDEX
import com.evlarex.uvcmachinecontroller.manager.CMD_STOP
import com.evlarex.uvcmachinecontroller.manager.CMD_UVC_SWITCHER
import com.evlarex.uvcmachinecontroller.manager.CMD_VERSION
import com.evlarex.uvcmachinecontroller.manager.CommandManager

class DashboardFragment : Fragment() {

    /**
     * Shared by all instances and kept when the view is destroyed and recreated, so log text and
     * counts survive switching screens.
     */
    companion object {
        /**
         * Points at the most recently constructed fragment, which lets outside code call
         * updateText or errorLog without holding a reference.
         */
        var instance: DashboardFragment? = null
        var logSetupCount = 0
        var logHistory =
            " Please connect the device in android setting first, then click the reconnect in app setting.\n"
        /**
         * Stays empty until errorLog first runs; onResume treats a non-empty value as the signal
         * to show the error label.
         */
        var logError = ""
    }

    init {
        // Runs at construction, before any view exists, which is why updateText and errorLog check
        // the lateinit views before touching them.
        instance = this
    }

    private lateinit var dashboardViewModel: DashboardViewModel
    internal lateinit var textView: TextView
    internal lateinit var nestedScrollView: NestedScrollView
    internal lateinit var txtErrorLog: TextView
    /**
     * Only ACTION_DOWN and ACTION_UP change this flag; moves and other actions leave it as it was.
     */
    private var isTouch = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dashboardViewModel = ViewModelProviders.of(this).get(DashboardViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)
        nestedScrollView = root.findViewById(R.id.scrollView)
        textView = root.findViewById(R.id.text_dashboard)
        txtErrorLog = root.findViewById(R.id.txt_error_log)
        // Any emission just redraws the view from the shared logHistory, so text logged while the
        // view was gone reappears; the emitted string itself is not shown.
        dashboardViewModel.text.observe(this) {
            textView.text = logHistory
        }
        // Remember whether the user is touching the log, so auto-scrolling does not fight the finger
        nestedScrollView.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                isTouch = false
            } else if (event.action == MotionEvent.ACTION_DOWN) {
                isTouch = true
            }
            // Returning false leaves the event unconsumed, so the scroll view still scrolls
            // normally.
            false
        })
        root.findViewById<Button>(R.id.btn_get_version).setOnClickListener { getVersion() }
        root.findViewById<Button>(R.id.btn_start_disinfect).setOnClickListener { startDisinfect() }
        root.findViewById<Button>(R.id.btn_start_disinfect_with_index)
            .setOnClickListener { startDisinfectWithIndex() }
        root.findViewById<Button>(R.id.btn_stop_disinfect).setOnClickListener { stopDisinfect() }
        root.findViewById<Button>(R.id.btn_get_state).setOnClickListener { getState() }
        root.findViewById<Button>(R.id.btn_button_setting).setOnClickListener { setupButton() }
        root.findViewById<Button>(R.id.btn_button_reset).setOnClickListener { resetButton() }
        root.findViewById<Button>(R.id.btn_bt_name)
            .setOnClickListener { updateBluetoothName() }
        root.findViewById<Button>(R.id.btn_bt_pw)
            .setOnClickListener { updateBluetoothPassword() }
        root.findViewById<Button>(R.id.btn_speaker).setOnClickListener { setSpeaker() }
        root.findViewById<Button>(R.id.btn_motion_sensor)
            .setOnClickListener { setMotionSensor() }
        root.findViewById<Button>(R.id.btn_uvc).setOnClickListener { setUVC() }
        return root
    }

    override fun onResume() {
        // Reapplies the stored count because the label is rebuilt with the view. The label is only
        // ever made visible here, never hidden.
        txtErrorLog.text = "Reset Count : $logSetupCount"
        if (logError.isNotEmpty()) {
            txtErrorLog.visibility = View.VISIBLE
        }
        super.onResume()
    }

    fun updateText(value: String) {
        // Trimming happens before appending. Example: with 101 pieces, the first 10 are dropped
        // and 91 remain, so the log can briefly exceed 100 lines by whatever value adds.
        val lines = logHistory.split('\n')
        if (lines.size > 100) {
            logHistory = lines.subList(10, lines.size).joinToString(separator = "\n")
        }
        // The value is appended as is, so callers must include their own trailing newline.
        logHistory += value
        // Only the shared string is updated while the view is not yet created; the observer in
        // onCreateView shows it later.
        if (this::nestedScrollView.isInitialized && this::textView.isInitialized) {
            textView.text = logHistory
            if (isTouch == false) {
                nestedScrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    fun errorLog(value: String) {
        // Entries are joined with newlines, with none before the first.
        if (logError.isNotEmpty()) {
            logError += "\n"
        }
        logError += value
        // Only an exact "setup" entry raises the count shown on the label; every other entry is
        // only stored in logError.
        if (value == "setup") {
            logSetupCount++
        }
        if (this::txtErrorLog.isInitialized) {
            // The label shows the count rather than the logError text.
            txtErrorLog.text = "Reset Count : $logSetupCount"
            txtErrorLog.visibility = View.VISIBLE
        }
    }

    /**
     * A command with no parameters uses createNormalRequest; commands with parameters pass the
     * opcode, the parameter count and the bytes to createRequest.
     */
    fun getVersion() {
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createNormalRequest(
                    CMD_VERSION.toUByte()
                )
            )
        )
    }

    fun startDisinfect() {
        // The length argument to createRequest must match the array size, six here.
        val params = arrayListOf(0x00.toUByte(), 0x08.toUByte(), 0x05.toUByte(), 0x0a.toUByte(), 0x00.toUByte(), 0x0f.toUByte())
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_START.toUByte(), 6, params.toUByteArray()
                )
            )
        )
    }

    fun startDisinfectWithIndex() {
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_START_WITH_INDEX.toUByte(), 1, UByteArray(1) { 0x02.toUByte() }
                )
            )
        )
    }

    fun stopDisinfect() {
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createNormalRequest(
                    CMD_STOP.toUByte()
                )
            )
        )
    }

    fun getState() {
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createNormalRequest(
                    CMD_GET_STATE.toUByte()
                )
            )
        )
    }

    fun setupButton() {
        // These are the same six bytes used by startDisinfect with one extra byte in front, hence
        // a length of 7.
        val params = arrayListOf(0x02.toUByte(), 0x00.toUByte(), 0x08.toUByte(), 0x05.toUByte(), 0x0a.toUByte(), 0x00.toUByte(), 0x0f.toUByte())
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_BUTTON_SETTING.toUByte(), 7, params.toUByteArray()
                )
            )
        )
    }

    fun resetButton() {
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createNormalRequest(
                    CMD_BUTTON_FACTORY_RESET.toUByte()
                )
            )
        )
    }

    fun updateBluetoothName() {
        val params = arrayListOf<UByte>()
        val bluetoothName = "TestC"
        // Each char is narrowed to its low 8 bits, so only single-byte characters pass through
        // unchanged, and the length sent is the character count.
        bluetoothName.forEachIndexed { index, char -> params.add(char.code.toByte().toUByte()) }
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_CHANGE_BT_NAME.toUByte(), params.size, params.toUByteArray()
                )
            )
        )
    }

    fun updateBluetoothPassword() {
        val params = arrayListOf<UByte>()
        val newPassword = "9999"
        // Encoded the same way as the name, one byte per character, with the length taken from
        // params.size.
        newPassword.forEachIndexed { index, char -> params.add(char.code.toByte().toUByte()) }
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_CHANGE_BT_PW.toUByte(), params.size, params.toUByteArray()
                )
            )
        )
    }

    fun setSpeaker() {
        // Two parameter bytes, matching the length of 2 passed below.
        val params = arrayListOf(0x08.toUByte(), 0xfc.toUByte())
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_CHANGE_SPEAKER_VOLUME.toUByte(), 2, params.toUByteArray()
                )
            )
        )
    }

    fun setMotionSensor() {
        // Sends a single parameter byte with a matching length of 1.
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_MOTION_SENSOR_SWITCHER.toUByte(), 1, UByteArray(1) { 0x01.toUByte() }
                )
            )
        )
    }

    fun setUVC() {
        CommandManager().passCmdToBluetoothService(
            CommandManager().packetByteArray(
                CommandManager().createRequest(
                    CMD_UVC_SWITCHER.toUByte(), 1, UByteArray(1) { 0x01.toUByte() }
                )
            )
        )
    }

    private var isLightOnOff = false
    var timerHandler: Handler = Handler()
}
