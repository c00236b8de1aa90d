/*
 * Checks how saved machines connect and how their rows follow what a UvcMachine sends. Tests
 * either let AppHost.run drive the app's connect thread and its polling, or use feed to push raw
 * bytes into the app's side of the socket between short waits. Each then reads rows through
 * AppHost.rowText, and snackbar finds a message shown on the main screen.
 */
package com.evlarex.uvcmachinecontroller

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evlarex.uvcmachinecontroller.stubs.UvcMachine
import com.evlarex.uvcmachinecontroller.util.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MachinesTest {
    private fun snackbar(main: MainActivity, text: String) =
        AppHost.find(main.window.decorView) { it.id == R.id.snackbar_text && (it as TextView).text == text }

    /** Bytes from the machine, read by the app, without letting the 1-second poll run. */
    private fun feed(machine: UvcMachine, vararg bytes: Int) {
        // The first wait and idle let earlier traffic settle; the second lets the app's reader
        // thread frame the bytes and the main looper update the row, both inside the poll's
        // second.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(machine.socket).inputStreamFeeder.write(ByteArray(bytes.size) { bytes[it].toByte() })
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun savedMachinesConnectAndShowTheirLiveState() {
        AppHost.reset("en")
        val machine = AppHost.savedMachine("UVC-01", "00:11:22:33:44:01")
        // UVC-02 is saved but never bonded on the adapter.
        prefs.bondedDevices = prefs.bondedDevices + ("00:11:22:33:44:02" to "UVC-02")
        val main = AppHost.start().get()
        AppHost.run(1500)

        // Starting drops the saved entry that has no bonded device, leaving one row.
        assertEquals(mapOf(machine.address to "UVC-01"), prefs.bondedDevices)
        assertEquals(1, main.main_device_list.childCount)
        val row = main.main_device_list.getChildAt(0)
        assertEquals("UVC-01: Connected", AppHost.rowText(row))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.img_device_setting).visibility)

        machine.state = 3
        machine.total = 900
        machine.remaining = 30
        AppHost.run(2500)
        // State 3 shows the remaining seconds, not the total.
        assertEquals("UVC-01: Remaining 30s", AppHost.rowText(row))
        machine.state = 4
        AppHost.run(2500)
        assertEquals("UVC-01: Motion detected", AppHost.rowText(row))
    }

    @Test
    fun packetsAreFramedAndCheckedBeforeTheyReachTheRow() {
        val (machine, main) = AppHost.startWithMachine()
        val row = main.main_device_list.getChildAt(0)

        // noise before "HKCT\0" is dropped: state 6 (timer), 150 s left
        feed(machine, 0x13, 0x37, 'H'.code, 'K'.code, 'C'.code, 'T'.code, 0, 1, 1, 5, 0, 5, 6, 0, 200, 0, 150, 110)
        // Checksum 110 is (5 + 5 + 6 + 0 + 200 + 0 + 150) % 256, command, length and data summed
        // as UvcMachine.send does; 150 s left shows as 3 min, rounded up.
        assertEquals("UVC-01: To start in 3min", AppHost.rowText(row))
        // bad checksum: ignored
        feed(machine, 'H'.code, 'K'.code, 'C'.code, 'T'.code, 0, 1, 1, 5, 0, 5, 4, 0, 0, 0, 0, 99)
        // The checksum should be 5 + 5 + 4 = 14, so 99 is rejected and the row keeps its last
        // state.
        assertEquals("UVC-01: To start in 3min", AppHost.rowText(row))
        // state shorter than 5 bytes: ignored
        feed(machine, 'H'.code, 'K'.code, 'C'.code, 'T'.code, 0, 1, 1, 5, 0, 1, 4, 10)
        // Here the checksum 10 = 5 + 1 + 4 matches, so only the length keeps this packet out.
        assertEquals("UVC-01: To start in 3min", AppHost.rowText(row))
        // two packets read at once: both are handled, the last one shows
        feed(machine, 'H'.code, 'K'.code, 'C'.code, 'T'.code, 0, 1, 1, 5, 0, 5, 3, 0, 100, 0, 50, 163,
            'H'.code, 'K'.code, 'C'.code, 'T'.code, 0, 1, 1, 5, 0, 5, 4, 0, 0, 0, 0, 14)
        // The first packet's checksum is (5 + 5 + 3 + 100 + 50) % 256 = 163; both are framed from
        // one read, and the second, state 4, is what the row shows.
        assertEquals("UVC-01: Motion detected", AppHost.rowText(row))
    }

    @Test
    fun failedConnectShowsTheReasonAndTheConnectButtonTriesAgain() {
        AppHost.reset("en")
        val machine = AppHost.savedMachine("UVC-01", "00:11:22:33:44:01")
        // Closing the UvcMachine's socket and setting a connect exception makes the app's first
        // connect fail.
        machine.socket.close()
        shadowOf(machine.socket).setConnectException(IOException("machine is off"))
        val main = AppHost.start().get()
        AppHost.run(500)
        val row = main.main_device_list.getChildAt(0)
        assertNotNull(snackbar(main, "Could not connect to UVC-01"))
        assertEquals("UVC-01: [Connect]", AppHost.rowText(row))

        // Resetting the device shadows and building a new UvcMachine gives the address a fresh,
        // working socket for the retry.
        ShadowBluetoothDevice.reset()
        UvcMachine("UVC-01", machine.address)
        row.findViewById<View>(R.id.btn_machine_state).performClick()
        AppHost.run(500)
        assertEquals("UVC-01: Connected", AppHost.rowText(row))
    }

    @Test
    fun theSecondFailedWriteClosesTheConnection() {
        val (machine, main) = AppHost.startWithMachine()
        val row = main.main_device_list.getChildAt(0)
        // With no bytes, feed only waits and idles, letting the connection settle before the
        // output is cut.
        feed(machine)

        // Closing the sink makes the app's writes fail; the snackbar appears only after the next
        // poll's write, about a second later, while the row stays Connected.
        shadowOf(machine.socket).outputStreamSink.close()
        assertNull(snackbar(main, "Could not send the command to UVC-01"))
        AppHost.run(1000)
        assertNotNull(snackbar(main, "Could not send the command to UVC-01"))
        assertEquals("UVC-01: Connected", AppHost.rowText(row))
        AppHost.run(1000)
        // The second failure closes the connection: the row offers Connect again and
        // BluetoothManager holds no thread.
        assertEquals("UVC-01: [Connect]", AppHost.rowText(row))
        assertTrue(BluetoothManager.instance.mThread.isEmpty())
    }
}
