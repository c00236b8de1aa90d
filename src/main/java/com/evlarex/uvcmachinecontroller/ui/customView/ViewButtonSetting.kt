/*
 * Row view for editing one numbered action's delay and duration in minutes and sending them to a
 * device. setIndex must be called first so the row shows its number and the command carries the
 * right index. sentCmdToTarget then converts both fields to seconds, packs them as high/low byte
 * pairs and passes the request to CommandManager for the given address. Pressing Enter or Done in
 * either field hides the soft keyboard.
 */
package com.evlarex.uvcmachinecontroller.ui.customView

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.evlarex.uvcmachinecontroller.R
import com.evlarex.uvcmachinecontroller.manager.CMD_BUTTON_SETTING
import com.evlarex.uvcmachinecontroller.manager.CommandManager
import com.evlarex.uvcmachinecontroller.util.AppContext

class ViewButtonSetting(context: Context) : LinearLayout(context) {

    private var action_index: Int = 0

    private val txt_action_name: TextView
    val edit_delay: EditText
    val edit_duration: EditText

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_button_setting, this, true)

        edit_delay = findViewById(R.id.edit_delay)
        edit_duration = findViewById(R.id.edit_duration)
        txt_action_name = findViewById(R.id.txt_action_name)

        setHiddenKeyboard(edit_delay)
        setHiddenKeyboard(edit_duration)
    }

    fun setHiddenKeyboard(target: EditText) {
        target.setOnEditorActionListener { v, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE
            ) {
                hideKeyboard(v)
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the keyboard is hidden.
            return@setOnEditorActionListener false
        }
    }

    fun hideKeyboard(view: View) {
        // Any exception here is swallowed, so a failure just leaves the keyboard open.
        try {
            val inputMethodManager =
                AppContext.applicationContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ignored: java.lang.Exception) {
        }
    }

    fun setIndex(value: Int) {
        action_index = value;

        val fmt = resources.getText(R.string.txt_action_number).toString()
        // The displayed number is one-based, so index 0 is shown as 1.
        txt_action_name.text = String.format(fmt, (action_index + 1).toString())
    }

    fun sentCmdToTarget(address: String) {
        val params = ArrayList<UByte>()
        val idx = action_index.toUByte();
        // If either field is not a whole number, the method returns before anything is sent.
        val delaySeconds = ((this.edit_delay.text.toString().toIntOrNull() ?: return) * 60)
        val durationSeconds = ((this.edit_duration.text.toString().toIntOrNull() ?: return) * 60)

        params.add(idx)
        // Each value is split high byte first: 10 minutes gives 600 seconds, sent as 600/256 = 2
        // and then 600%256 = 88.
        params.add((delaySeconds / 256).toUByte())
        params.add((delaySeconds % 256).toUByte())
        params.add(20u.toUByte())
        params.add(10u.toUByte())
        params.add((durationSeconds / 256).toUByte())
        params.add((durationSeconds % 256).toUByte())

        // The length argument 7 matches the seven bytes added to params above.
        val info = CommandManager().createRequest(CMD_BUTTON_SETTING.toUByte(), 7, params.toUByteArray())
        CommandManager().passCmdToBluetoothService(info, arrayListOf(address))
    }
}
