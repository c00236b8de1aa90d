/*
 * Builds the settings screen: onCreateView inflates the layout, looks up its views, and wires one
 * button that sends a version request over Bluetooth and another that only clears focus from the
 * device-id field. It then fills in the app version text. setupSettingPageValue depends on
 * txt_version, so it has to run after the lookups in onCreateView.
 */
package com.evlarex.uvcmachinecontroller.ui.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.evlarex.uvcmachinecontroller.R
import com.evlarex.uvcmachinecontroller.manager.CMD_VERSION
import com.evlarex.uvcmachinecontroller.manager.CommandManager
import com.evlarex.uvcmachinecontroller.util.AppContext

class NotificationsFragment : Fragment() {

    private lateinit var notificationsViewModel: NotificationsViewModel

    /**
     * Both lateinit fields are first assigned in onCreateView, and reading either one before that
     * throws.
     */
    private lateinit var edit_device_id :EditText
    private lateinit var txt_version :TextView
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_notifications, container, false)

        val btn_uvc_updatePwd = root.findViewById<Button>(R.id.btn_uvc_version)
        val btn_reconnect_device = root.findViewById<Button>(R.id.btn_reconnect_device)
        edit_device_id = root.findViewById<EditText>(R.id.edit_device_id)
        txt_version = root.findViewById<TextView>(R.id.txt_version)

        btn_uvc_updatePwd.setOnClickListener {
            // Each click builds a normal request carrying CMD_VERSION as an unsigned byte and
            // passes it to the Bluetooth service, using two fresh CommandManager instances.
            CommandManager().passCmdToBluetoothService(CommandManager().createNormalRequest(CMD_VERSION.toUByte()))
        }

        btn_reconnect_device.setOnClickListener {
            edit_device_id.clearFocus()
        }

        setupSettingPageValue()
        return root
    }
    fun setupSettingPageValue()
    {
        // Produces text such as "App Version:" plus the version name, followed by the code in
        // parentheses.
        txt_version.setText("App Version:"+AppContext.appVersionName+" ("+AppContext.appCode+")")
    }

}
