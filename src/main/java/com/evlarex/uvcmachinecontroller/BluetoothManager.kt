/*
 * Manages classic Bluetooth RFCOMM links to paired machines, keeping one ConnectThread per device
 * address in mThread. Each thread opens a Serial Port Profile socket and hands it to a
 * BluetoothService, whose messages come back through mHandler. Each connection state change is
 * mirrored onto the ViewMachineState child of MainActivity's device list whose address matches.
 * Constructing the manager registers it as the companion instance and starts a one-second polling
 * loop that requests machine state whenever any thread exists. Stored bonded-device preferences
 * are first pruned against the adapter's bonded set and then drive reconnection.
 */
package com.evlarex.uvcmachinecontroller

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.iterator
import com.evlarex.uvcmachinecontroller.manager.CMD_GET_STATE
import com.evlarex.uvcmachinecontroller.manager.CommandManager
import com.evlarex.uvcmachinecontroller.ui.customView.ViewMachineState
import com.evlarex.uvcmachinecontroller.util.AppContext
import com.evlarex.uvcmachinecontroller.util.AppTool
import com.evlarex.uvcmachinecontroller.util.prefs
import java.io.IOException
import java.util.UUID

class BluetoothManager {

    lateinit var mainHandler : Handler
    /**
     * Null when the phone has no Bluetooth, in which case every adapter call below is skipped
     * through the safe-call operator.
     */
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Holds both connected threads and threads still connecting; lookups match on device address
     * and use the first hit.
     */
    var mThread = ArrayList<ConnectThread>()
    var mDisconnectHandler : Handler? = null
    var mMessage : String = ""

    companion object {
        const val TAG = "BluetoothManager"
        var instance = BluetoothManager()

        /**
         * This is the standard Serial Port Profile UUID, so the remote side must expose an SPP
         * service record.
         */
        const val SERVICE_ID = "00001101-0000-1000-8000-00805F9B34FB"
    }


    /**
     * With a missing adapter, isEnabled == false evaluates null == false, which is false, so the
     * method returns true. Only a present but disabled adapter triggers the system enable prompt,
     * whose result returns under REQUEST_ENABLE_BT.
     */
    fun CheckBluetoothEnable(activity : AppCompatActivity) : Boolean{
        if (bluetoothAdapter?.isEnabled == false) {
            val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivityForResult(enableBluetoothIntent, AppContext.REQUEST_ENABLE_BT)

            return false
        }

        return true
    }

    fun StartDiscovery(){
        bluetoothAdapter?.startDiscovery()
    }

    fun StopDiscovery(){
        bluetoothAdapter?.cancelDiscovery()
    }

    fun CheckThreadExistAddress(targetAddress : String) : Boolean{
        for (thread in mThread){
            if (thread.mDevice.address == targetAddress){
                return thread.isConnected
            }
        }

        return false
    }

    /**
     * True only when a thread exists for the address but its socket is not connected, meaning
     * still connecting or already failed.
     */
    fun CheckThreadExistAddressConnecting(targetAddress : String) : Boolean{
        for (thread in mThread){
            Log.i("CheckThread", thread.mDevice.address)
            if (thread.mDevice.address == targetAddress){
                return !thread.isConnected
            }
        }

        return false
    }

    /**
     * Entries are collected first and removed from a copy, so the stored map is never modified
     * while it is iterated. If the adapter is null, find yields null for every entry and all
     * stored devices are removed.
     */
    fun CheckNotBondedDevices(){
        var devicesRemove = java.util.ArrayList<Map.Entry<String, String>>()
        for (item in AppContext.prefs!!.bondedDevices){
            var findMatchedDevice = bluetoothAdapter?.bondedDevices?.find {device ->  (device.address == item.key) }
            if (findMatchedDevice == null){
                devicesRemove.add(item)
            }
        }

        var tempMap = prefs.bondedDevices.toMutableMap()
        for (item in devicesRemove) {
            tempMap.remove(item.key)
        }
        prefs.bondedDevices = tempMap
    }

    fun QueryPairedDevices(){
        // Makes one connection attempt per stored address and ignores each boolean result.
        for (item in AppContext.prefs!!.bondedDevices){
            QueryPairedDevices(item.key)
        }
    }
    /**
     * Returns true at once if the address is already connected. Stale threads are cancelled with
     * needToClear false because cancel would otherwise remove them from mThread during this loop,
     * and they are dropped afterward. The result is true only if the address is currently bonded
     * and a new thread was started.
     */
    fun QueryPairedDevices(targetAddress : String):Boolean {
        var result = false
        var threadRemove = java.util.ArrayList<ConnectThread>()
        for (thread in mThread){
            if (thread.mDevice.address == targetAddress){
                if (thread.isConnected)
                    return true
                else{
                    threadRemove.add(thread)
                    thread.cancel(false)
                }
            }
        }
        for (item in threadRemove){
            mThread.remove(item)
        }

        bluetoothAdapter?.apply {
            if (bondedDevices!=null&&bondedDevices.isNotEmpty()) {
                val pairedDevices: Set<BluetoothDevice> = bondedDevices
                pairedDevices.forEach { device ->
                    val deviceHardwareAddress = device.address // MAC address
                    if (targetAddress == deviceHardwareAddress){
                        val parent = MainActivity.instance!!.main_device_list
                        for (child in parent){
                            val machine = child as ViewMachineState
                            if (machine.deviceAddress == deviceHardwareAddress) {
                                machine.SetConnecting()
                                break
                            }
                        }

                        val mt = ConnectThread(device).apply {
                            start()
                        }
                        mThread.add(mt)
                        result = true
                    }
                }
            }
        }
        return result
    }
    fun DisconnectAllDevice(){
        for (thread in mThread){
            // cancel(false) is used because removing inside this loop would throw
            // ConcurrentModificationException; clear() empties the list afterward.
            thread.cancel(false)
        }
        mThread.clear()
    }

    inner class ConnectThread(device: BluetoothDevice) : Thread() {

        private var mmSocket: BluetoothSocket? = null
        val mDevice: BluetoothDevice = device
        var mmBluetoothService : BluetoothService? = null

        override fun run() {
            val UUID_SPP = UUID.fromString(SERVICE_ID)
            mmSocket = mDevice.createRfcommSocketToServiceRecord(UUID_SPP)

            // Discovery is cancelled because an ongoing scan slows down or disturbs the blocking
            // connect.
            bluetoothAdapter?.cancelDiscovery()
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket!!.connect()
                // The lambda calls cancel() whenever BluetoothService invokes it, which closes the
                // socket, marks the view disconnected and removes this thread from mThread.
                mmBluetoothService = BluetoothService(mHandler, mmSocket!!){
                    cancel()
                }
                mmBluetoothService!!.start()

                //Display Connecting done
                val parent = MainActivity.instance!!.main_device_list
                for (child in parent) {
                    val machine = child as ViewMachineState
                    if (machine.deviceAddress == mDevice.address) {
                        machine.SetConnected()
                        break
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, e.message!!)
                AppTool.Tools.onSnack(MainActivity.instance!!.window.decorView.rootView, String.format(AppTool.Tools.getString(R.string.connect_fail_with_reason), mDevice.name))
                // The default needToClear removes this thread from mThread, so a later
                // QueryPairedDevices call starts a fresh attempt.
                cancel()
            }
        }

        /**
         * False until run has created the socket and connect has succeeded, and false again once
         * the socket is closed.
         */
        val isConnected: Boolean
            get() {
                return mmSocket?.isConnected == true
            }

        /**
         * Pass false when the caller is iterating mThread or will clear it itself.
         */
        fun cancel(needToClear:Boolean = true) {
            try {
                mmSocket?.close()
                val parent = MainActivity.instance!!.main_device_list
                for (child in parent){
                    val machine = child as ViewMachineState
                    if (machine.deviceAddress == mDevice.address){
                        machine.SetDisconnect()
                        break
                    }
                }
                if (needToClear)
                    mThread.remove(this)
            } catch (e: IOException) {
                Log.e(TAG, "Could not close the client socket", e)
            }
        }
    }

    /**
     * Uses the no-argument Handler, so messages run on the looper of the thread that constructed
     * the manager. MESSAGE_READ hands the packet to a new CommandManager. Toast and error texts
     * are logged and shown as snackbars.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg : Message) {
            when (msg.what) {
                MESSAGE_READ -> {
                    CommandManager().receiveCmd(msg.obj as CommandManager.PacketUdp)
                }
                MESSAGE_WRITE -> {}
                MESSAGE_TOAST -> {Log.i(TAG,"Toast : "+ msg.obj.toString())
                    AppTool.Tools.onSnack(MainActivity.instance!!.window.decorView.rootView, msg.obj.toString())}
                MESSAGE_ERROR -> {Log.i(TAG,"Error : "+ msg.obj.toString())
                    AppTool.Tools.onSnack(MainActivity.instance!!.window.decorView.rootView, msg.obj.toString())}
                else -> Log.i(TAG,"Unknown : "+ msg.obj.toString())
            }
        }
    }


    /**
     * Each run reposts itself 1000 ms later, so polling continues without any external timer.
     */
    private val askDeviceStateTask = object : Runnable {
        override fun run() {
            GetDeviceState()
            mainHandler.postDelayed(this, 1*1000)
        }
    }

    /**
     * Property initializers run in declaration order before this block, so mHandler and
     * askDeviceStateTask already exist. The lateinit mainHandler must be assigned here before the
     * post.
     */
    init {
        instance = this
        mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(askDeviceStateTask)
    }

    fun GetDeviceState(){
        // The request is sent whenever any thread exists, connected or not, and CommandManager
        // decides where it is delivered.
        if(mThread.size > 0){
            CommandManager().passCmdToBluetoothService(CommandManager().createNormalRequest(CMD_GET_STATE.toUByte()))
        }
    }
    
}
