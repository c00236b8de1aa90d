/*
 * Frames commands to and from the machine in a fixed binary format and routes them over the open
 * Bluetooth connections. createRequest builds a PacketUdp whose header holds a five-byte magic,
 * version and type bytes of 1, the command byte and a big-endian two-byte data length, then sets
 * the checksum. packetByteArray flattens that packet, and the passCmdToBluetoothService overloads
 * write it to every connection or only to chosen addresses. On the receive side, getCmdLength
 * tells whether a whole frame is buffered, ByteArrayToCmd splits that frame into a PacketUdp,
 * verifyCheckSum checks it, and receiveCmd dispatches on the command byte to update screens or
 * show messages.
 */
package com.evlarex.uvcmachinecontroller.manager

import android.util.Log
import android.widget.Toast
import com.evlarex.uvcmachinecontroller.BluetoothManager
import com.evlarex.uvcmachinecontroller.DeviceSettingActivity
import com.evlarex.uvcmachinecontroller.R
import com.evlarex.uvcmachinecontroller.ui.customView.ViewMachineState
import com.evlarex.uvcmachinecontroller.util.AppContext
import com.evlarex.uvcmachinecontroller.util.AppTool

/**
 * Command codes carried in the header's command byte; receiveCmd matches incoming bytes against
 * these signed values, so 0xF1 and 0xF2 are stored as negative Bytes.
 */
const val CMD_VERSION:Byte = 0x01.toByte()
const val CMD_START:Byte = 0x02.toByte()
const val CMD_START_WITH_INDEX:Byte = 0x03.toByte()
const val CMD_STOP:Byte = 0x04.toByte()
const val CMD_GET_STATE:Byte = 0x05.toByte()
const val CMD_BUTTON_SETTING:Byte = 0x06.toByte()
const val CMD_BUTTON_FACTORY_RESET:Byte = 0x07.toByte()
const val CMD_CHANGE_BT_NAME:Byte = 0x08.toByte()
const val CMD_CHANGE_BT_PW:Byte = 0x09.toByte()
const val CMD_CHANGE_SPEAKER_VOLUME:Byte = 0x0A.toByte()
const val CMD_GET_BUTTON_SETTING:Byte = 0x0B.toByte()
const val CMD_MOTION_SENSOR_SWITCHER:Byte = 0xF1.toByte()
const val CMD_UVC_SWITCHER:Byte = 0xF2.toByte()

internal const val TAG = "CommandManger"

class CommandManager {

    /**
     * Keeps only the low eight bits of each Int, so 300 becomes 44 and -1 becomes 0xFF.
     */
    fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    /**
     * Each Char's code is cut to one byte, so characters above 255 lose their high bits.
     */
    fun byteArrayOfChar(vararg chars: Char) = ByteArray(chars.size){ pos -> chars[pos].code.toByte()}

    /**
     * Writes the bytes exactly as given, with no header or checksum, to each connection whose
     * service is present.
     */
    fun passCmdToBluetoothService(value:ByteArray) {
        for (connectThread in BluetoothManager.instance.mThread) {
            connectThread.mmBluetoothService?.write(value)
        }

    }
    /**
     * Only connections whose device address is in targetDevice receive the frame, and the packet
     * is serialized again for each match.
     */
    fun passCmdToBluetoothService(packetUdp: PacketUdp,targetDevice: ArrayList<String>) {
        try {
            for (connectThread in BluetoothManager.instance.mThread) {
                if(targetDevice.contains(connectThread.mDevice.address))
                    connectThread.mmBluetoothService?.write(packetByteArray(packetUdp))
            }
        }catch (e:java.util.ConcurrentModificationException)
        {
            // connection list changed while sending; the packet is dropped
        }
    }

    fun passCmdToBluetoothService(packetUdp: PacketUdp) {
        try {
            for (connectThread in BluetoothManager.instance.mThread)
                connectThread.mmBluetoothService?.write(packetByteArray(packetUdp))
        }catch (e:java.util.ConcurrentModificationException)
        {
            // connection list changed while sending; the packet is dropped
        }

    }
    //0xF1 motion sensor on/off
    //0xF2 uvc on/off
    //create udp packet
    fun createNormalRequest(cmd:UByte):PacketUdp
    {
        // A single zero byte serves as the payload, so the frame still carries a length of 1.
        val bytes = ByteArray(1)
        return createRequest(cmd,1,bytes.toUByteArray())
    }
    /**
     * The length is split big-endian, so 300 becomes 1 and 44. Nothing compares it with data.size,
     * yet the checksum and the receiver's framing both rely on it.
     */
    fun createRequest(cmd:UByte,length:Int,data:UByteArray):PacketUdp
    {

        //create header
        val cmdLengthArray = ubyteArrayOf(( length / 256).toUByte(),( length % 256).toUByte())

        val packet = PacketUdp(
            PacketUdp.Header(
                byteArrayOfChar('H','K','C','T').toUByteArray()+0.toUByte(),
                1u,
                1u,
                cmd,cmdLengthArray
            )
            ,data,0u)
        // The checksum is built as 0 and is only valid after this call, once header and data are
        // in place.
        packet.UpdateCheckSum()
        return packet
    }

    /**
     * Bytes go out as magic, version, type, command, length, data, then checksum, so a frame is 11
     * bytes plus the data length.
     */
    fun packetByteArray(packetUdp: PacketUdp):ByteArray
    {
        return byteArrayOf()+packetUdp.hdr.u8Magic.toByteArray()+packetUdp.hdr.u8Ver.toByte()+packetUdp.hdr.u8Type.toByte()+packetUdp.hdr.u8Cmd.toByte()+packetUdp.hdr.u16Len.toByteArray()+packetUdp.data.toByteArray()+packetUdp.checksum.toByte()
    }
    data class PacketUdp(
        var hdr: Header, var data: UByteArray, var checksum: UByte) {
        /**
         * Sender address, set outside the constructor; receiveCmd uses it to find the state view
         * for CMD_GET_STATE.
         */
        var address:String=""

        data class Header(
            var u8Magic: UByteArray,
            var u8Ver: UByte,
            var u8Type: UByte,
            var u8Cmd: UByte,
            var u16Len: UByteArray,
        )


        /**
         * Sums the command byte, the length as a 16-bit value and every data byte, keeping the low
         * byte; magic, version and type are left out. For command 0x05, length 1 and data [0], the
         * sum is 5 + 1 + 0 = 6.
         */
        fun UpdateCheckSum() {
            val hdrSum =
                hdr.u8Cmd.toInt() + hdr.u16Len[0].toInt() * 256 + hdr.u16Len[1].toInt()

            var dataSum = 0
            for (i in 0 until (data.size)) {
                dataSum = dataSum + data[i].toInt()
            }

            checksum = ((hdrSum + dataSum) % 256).toUByte()
        }
    }
    /**
     * Returns the full frame size once the buffer holds it, otherwise 0. If bytes 8 and 9 are 0
     * and 5, the frame needs 10 + 5 + 1 = 16 bytes, so a 12-byte buffer yields 0 and a 20-byte
     * buffer yields 16. Fewer than 10 bytes also yields 0.
     */
    fun getCmdLength(byteList:ArrayList<UByte>):Int
    {
        var cmdLength = 0
        if (byteList.size >= 10)//取得總長度
            cmdLength = (byteList[8].toInt() * 256 + byteList[9].toInt())
        if (byteList.size < cmdLength + 10 + 1)//10bytes in header and one byte in checksum
             cmdLength = 0
        else
            cmdLength = cmdLength + 10 + 1
        return cmdLength
    }
    /**
     * Expects exactly one frame, as sized by getCmdLength, because the checksum is read from the
     * list's last element and any trailing bytes would be taken as the checksum.
     */
    fun ByteArrayToCmd(byteList:ArrayList<UByte>):PacketUdp
    {
            return PacketUdp(
                PacketUdp.Header(
                    byteList.subList(0,5).toUByteArray(),
                    byteList[5],
                    byteList[6],
                    byteList[7],
                    byteList.subList(8,10).toUByteArray()
                ),
                byteList.subList(10,(byteList[8].toInt() * 256 + byteList[9].toInt())+10).toUByteArray(),
                byteList.last()
            )

    }
    fun verifyCheckSum(packetUdp: PacketUdp):Boolean
    {
        val checkSum = packetUdp.checksum
        // Same sum as UpdateCheckSum in UInt arithmetic, so a packet whose checksum came from
        // UpdateCheckSum passes unless its fields change afterwards.
        var packetSum = packetUdp.hdr.u8Cmd + packetUdp.hdr.u16Len[0] * 256u + packetUdp.hdr.u16Len[1]
        for (i in 0 until (packetUdp.data.size)) {packetSum += packetUdp.data[i]}
        packetSum %= 256u
        if(checkSum == packetSum.toUByte())
        {
            return true
        }
        else
        {
            Log.d(TAG, "Find Checksum Error. Command:${packetUdp.hdr.u8Cmd}")
            return false
        }
    }
    //UDP received command


    fun receiveCmd(packetUdp: PacketUdp)
    {
        // Converted to a signed Byte so it can match the constants above.
        when (packetUdp.hdr.u8Cmd.toByte()) {
            CMD_VERSION -> {
                // Data bytes print as unsigned numbers, so [1, 2, 3] shows as "1.2.3".
                val version = AppTool.Tools.getString(R.string.version) + ":" + packetUdp.data.joinToString(".")
                if(DeviceSettingActivity.instance != null)
                {
                    DeviceSettingActivity.instance!!.setVersion(version)
                }
                else
                {
                    Toast.makeText(AppContext.applicationContext(),version,Toast.LENGTH_SHORT).show()
                }
            }
            CMD_START -> {
            }
            CMD_GET_STATE -> {
                // Five bytes are needed: the state, then two big-endian durations.
                if (packetUdp.data.size < 5) {
                    Log.d(TAG, "Invalid state packet length:${packetUdp.data.size}")
                    return
                }
                val state = packetUdp.data[0].toInt()
                // For data [1, 0, 120, 0, 30] the total is 120 and the current is 30.
                val totalDuration = packetUdp.data[1].toInt() * 256 + packetUdp.data[2].toInt()
                val currentDuration = packetUdp.data[3].toInt() * 256 + packetUdp.data[4].toInt()

                ViewMachineState.GetViewByAddress(packetUdp.address){
                    it.SetState(state,totalDuration,currentDuration)
                }

            }
            // Treated as confirmation that the button settings were saved, so the settings screen
            // is closed.
            CMD_BUTTON_SETTING -> {
                DeviceSettingActivity.instance?.finish()
                AppTool.Tools.Toast(AppTool.Tools.getString(R.string.setting_updated))
            }
            CMD_CHANGE_BT_NAME -> {
                Toast.makeText(AppContext.applicationContext(),"Name Changed.",Toast.LENGTH_SHORT).show()
            }
            CMD_GET_BUTTON_SETTING -> {
                if(DeviceSettingActivity.instance != null)
                    DeviceSettingActivity.instance!!.onReceiveButtonSetting(packetUdp)
            }
            else -> {
                val receiveString = if(packetUdp.data.size > 0 && packetUdp.data[0].toUInt() == 1u)
                {
                    AppTool.Tools.getString(R.string.success)
                }else{
                    AppTool.Tools.getString(R.string.fail)
                }
            }
        }
    }


}
