package com.evlarex.uvcmachinecontroller

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlarex.uvcmachinecontroller.ui.customView.ViewMachineState
import com.evlarex.uvcmachinecontroller.stubs.UvcMachine
import com.evlarex.uvcmachinecontroller.util.AppContext
import com.evlarex.uvcmachinecontroller.util.prefs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the app as its launcher does, on Robolectric, beside the machine stand-ins of stubs/. */
object AppHost {
    /** A fresh app: its static singletons outlive a Robolectric test, so they are set anew here. */
    fun reset(language: String = "") {
        // commit() rather than apply(), so the clear is done before the next line reads prefs.
        prefs.prefs.edit().clear().commit()
        AppContext.prefs = prefs
        prefs.language = language
        // The set of ticked machines. It is static, so ticks would otherwise carry over from the
        // last test.
        ViewMachineState.CheckedAddress.clear()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Built only for its side effect; the object is not kept.
        BluetoothManager()
    }

    /** The system's pairing of a device. */
    fun bond(device: BluetoothDevice) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // A set, so bonding the same device twice adds it once.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
    }

    /** A device bonded and saved as AddDeviceActivity saves it, with no machine stand-in on its socket. */
    fun savedDevice(name: String, address: String) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        bond(device)
        // Address mapped to name, the format prefs.bondedDevices holds.
        prefs.bondedDevices = prefs.bondedDevices + (address to name)
    }

    /** A machine stand-in, bonded and saved. Robolectric gives every device one socket: one stand-in a test. */
    fun savedMachine(name: String, address: String): UvcMachine {
        val machine = UvcMachine(name, address)
        savedDevice(name, address)
        return machine
    }

    /** LanguageActivity (the launcher), the language button if it stays, then the MainActivity it opens. */
    fun start(languageButton: String = "English"): ActivityController<MainActivity> {
        val language = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        // LanguageActivity finishes at once when a language is already saved, and then there is no
        // button to press.
        if (!language.isFinishing) click(language.window.decorView, languageButton)
        val intent = shadowOf(language).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The app started with one machine stand-in saved, connected and answering. */
    fun startWithMachine(): Pair<UvcMachine, MainActivity> {
        reset("en")
        val machine = savedMachine("UVC-01", "00:11:22:33:44:01")
        val main = start().get()
        run(1500)
        return machine to main
    }

    /** The first machine row's settings icon, as a person taps it, and the screen it opens. */
    fun openSettings(main: MainActivity): ActivityController<DeviceSettingActivity> {
        main.main_device_list.getChildAt(0).findViewById<View>(R.id.img_device_setting).performClick()
        return Robolectric.buildActivity(DeviceSettingActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** Lets the app's threads and its main looper run for about this long. */
    fun run(millis: Long) {
        // 50 ms steps: 1500 gives 30 steps, and anything under 50 runs nothing. The sleep lets
        // real socket threads work, and idleFor advances the main looper's clock.
        repeat((millis / 50).toInt()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun click(root: View, text: String) {
        // The first matching TextView, depth first. Throws if none matches.
        find(root) { it is TextView && it.text.toString() == text }!!.performClick()
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** What a machine row shows: its name and its state text or Connect button. */
    fun rowText(row: View): String {
        val name = row.findViewById<TextView>(R.id.chk_machine_name).text
        val button = row.findViewById<TextView>(R.id.btn_machine_state)
        // A visible button is shown in brackets, for example "[Connect]".
        val state = if (button.visibility == View.VISIBLE) "[" + button.text + "]"
            else row.findViewById<TextView>(R.id.txt_machine_state).text
        return "$name: $state"
    }
}
