// Stand-in for a UVC disinfection machine (a device, not rebuilt here). It sits on Robolectric's Bluetooth
// socket, reads the app's HKCT packets ("HKCT\0", ver, type, cmd, 2-byte length, data, checksum) and answers
// each one from its own state: version, state, its 3 button settings, start with index and stop.
package com.evlarex.uvcmachinecontroller.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.evlarex.uvcmachinecontroller.BluetoothManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class UvcMachine(val name: String, val address: String) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    val socket: BluetoothSocket

    /** Every packet the machine has read, as its command byte followed by its data. */
    val received = CopyOnWriteArrayList<List<Int>>()

    val version = listOf(1, 2, 3)
    var state = 0
    var total = 0
    var remaining = 0

    /** Button settings, 7 bytes each: index, delay (s, 2 bytes), 2 unused bytes, duration (s, 2 bytes). */
    val settings = Array(3) { i -> setting(i, 60 * i, 300 * (i + 1)) }

    init {
        shadowOf(device).setName(name)
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothManager.SERVICE_ID))
        ReflectionHelpers.setField(socket, "mDevice", device)
        Thread { listen() }.apply { isDaemon = true }.start()
    }

    fun setting(index: Int, delay: Int, duration: Int) =
        listOf(index, delay shr 8, delay and 0xFF, 20, 10, duration shr 8, duration and 0xFF)

    private fun listen() {
        val input = shadowOf(socket).outputStreamSink
        val buffer = ArrayList<Int>()
        try {
            while (true) {
                if (input.available() == 0) {
                    Thread.sleep(10)
                    continue
                }
                buffer.add(input.read())
                while (buffer.size >= 5 && buffer.subList(0, 5) != HEADER) buffer.removeAt(0)
                if (buffer.size < 11) continue
                val length = buffer[8] * 256 + buffer[9]
                if (buffer.size < 11 + length) continue
                val cmd = buffer[7]
                val data = buffer.subList(10, 10 + length).toList()
                buffer.subList(0, 11 + length).clear()
                received.add(listOf(cmd) + data)
                answer(cmd, data)
            }
        } catch (e: IOException) {
            // the app's side of the pipe is gone: this machine is switched off
        }
    }

    private fun answer(cmd: Int, data: List<Int>) {
        val reply: List<Int> = when (cmd) {
            0x01 -> version
            0x03 -> {
                val setting = settings.getOrNull(data[0]) ?: return send(cmd, listOf(0))
                val delay = setting[1] * 256 + setting[2]
                state = if (delay > 0) 6 else 3
                total = if (delay > 0) delay else setting[5] * 256 + setting[6]
                remaining = total
                listOf(1)
            }
            0x04 -> {
                state = 0
                total = 0
                remaining = 0
                listOf(1)
            }
            0x05 -> listOf(state, total shr 8, total and 0xFF, remaining shr 8, remaining and 0xFF)
            0x06 -> {
                settings[data[0]] = data.toList()
                listOf(1)
            }
            0x0B -> settings.flatMap { it }
            else -> listOf(1)
        }
        send(cmd, reply)
    }

    private fun send(cmd: Int, data: List<Int>) {
        val body = listOf(1, 1, cmd, data.size shr 8, data.size and 0xFF) + data
        val checksum = (cmd + data.size + data.sum()) % 256
        val packet = ByteArrayOutputStream()
        (HEADER + body + checksum).forEach { packet.write(it) }
        try {
            shadowOf(socket).inputStreamFeeder.write(packet.toByteArray())
        } catch (e: IOException) {
            // nobody reads the socket any more
        }
    }

    companion object {
        val HEADER = listOf('H'.code, 'K'.code, 'C'.code, 'T'.code, 0)
    }
}
