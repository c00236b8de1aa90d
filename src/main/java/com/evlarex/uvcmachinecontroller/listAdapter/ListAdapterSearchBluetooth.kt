/*
 * Shows each discovered BluetoothDevice in the platform's two-line row, with the name on top and
 * the address below.
 */
package com.evlarex.uvcmachinecontroller.listAdapter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Rows of the devices found by discovery: name and address.
 */
class ListAdapterSearchBluetooth(context: Context, private val deviceArray: ArrayList<BluetoothDevice>) :
    ArrayAdapter<BluetoothDevice>(context, android.R.layout.simple_list_item_2, deviceArray) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given, otherwise inflates a new one. Both texts are
        // set every time, so a reused row keeps no old data.
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        // A device whose name is unknown returns null, which leaves the first line empty.
        view.findViewById<TextView>(android.R.id.text1).text = deviceArray[position].name
        view.findViewById<TextView>(android.R.id.text2).text = deviceArray[position].address
        return view
    }
}
