/*
 * Drives AddDeviceActivity on Robolectric the way a person reaches it: AppHost starts the app,
 * openAddDevice taps the main screen's add button, and the activity is built from the intent
 * MainActivity started. Bluetooth discovery is played by sending the system's broadcasts through
 * broadcast, permission answers by answer, and pairing by AppHost.bond followed by a pause and
 * resume. Each test starts with AppHost.reset, because prefs and other singletons outlive a test.
 * Each then checks the listed rows, toasts, prefs.bondedDevices and whether the screen finishes.
 */
package com.evlarex.uvcmachinecontroller

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evlarex.uvcmachinecontroller.stubs.UvcMachine
import com.evlarex.uvcmachinecontroller.util.AppContext
import com.evlarex.uvcmachinecontroller.util.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {
    /**
     * The Bluetooth runtime permissions the screen needs before it may scan; tests that grant both
     * see discovery start as soon as the screen opens.
     */
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    /**
     * A getter, so each use reads the default adapter again and sees the shadow state that
     * AppHost.reset and the tests set on it.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /** The main screen's add button, as a person taps it. */
    private fun openAddDevice(main: MainActivity): ActivityController<AddDeviceActivity> {
        main.findViewById<View>(R.id.btn_add_device).performClick()
        // nextStartedActivity yields the intent the click started, so the screen under test gets
        // whatever extras MainActivity put on it.
        return Robolectric.buildActivity(AddDeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun broadcast(action: String, device: BluetoothDevice? = null) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // The activity's receivers run on the main looper, so idling it makes each broadcast take
        // effect before the next step or assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system's answer to the last permission request, as Activity.dispatchRequestPermissionsResult gives it. */
    private fun answer(add: AddDeviceActivity, result: Int) {
        val request = shadowOf(add).lastRequestedPermission
        // The framework keeps this flag set while a request is pending; clearing it, as the real
        // dispatch does, lets the activity ask again from inside its result callback.
        ReflectionHelpers.setField(add, "mHasCurrentPermissionsRequest", false)
        // Every requested permission gets the same result, so a test can only answer all granted
        // or all denied.
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun rows(add: AddDeviceActivity) = (0 until add.search_device_list_adapter.count).map {
        // Each row is built through the adapter itself and read as its two text lines joined by a
        // space, e.g. "UVC-07 00:11:22:33:44:07".
        val row = add.search_device_list_adapter.getView(it, null, add.search_device_list)
        row.findViewById<TextView>(android.R.id.text1).text.toString() + " " + row.findViewById<TextView>(android.R.id.text2).text
    }

    @Test
    fun aFoundMachineIsBondedSavedAndShownOnTheMainScreen() {
        AppHost.reset("en")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val mainController = AppHost.start()
        val addController = openAddDevice(mainController.get())
        val add = addController.get()
        assertTrue(adapter.isDiscovering)

        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        // While discovery runs the refresh button is hidden; it shows again once the finished
        // broadcast arrives.
        assertTrue(add.btn_floating_refresh.isOrWillBeHidden)
        val machine = UvcMachine("UVC-07", "00:11:22:33:44:07")
        broadcast(BluetoothDevice.ACTION_FOUND, machine.device)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertFalse(add.btn_floating_refresh.isOrWillBeHidden)
        assertEquals(listOf("UVC-07 00:11:22:33:44:07"), rows(add))

        add.search_device_list.onItemLongClickListener.onItemLongClick(add.search_device_list, null, 0, 0)
        assertEquals("00:11:22:33:44:07", ShadowToast.getTextOfLatestToast())

        // setCreatedBond(true) makes createBond succeed, so tapping the row starts pairing instead
        // of toasting that the machine cannot be paired.
        shadowOf(machine.device).setCreatedBond(true)
        shadowOf(add.search_device_list).performItemClick(0)
        AppHost.bond(machine.device) // the system pairs it over the screen, which resumes after
        // The pause and resume stand for the system's pairing dialog closing; on resume the screen
        // finds the device bonded, saves its name under its address and finishes.
        addController.pause().resume()
        assertEquals("Machine added", ShadowToast.getTextOfLatestToast())
        assertTrue(add.isFinishing)
        assertEquals(mapOf(machine.address to "UVC-07"), prefs.bondedDevices)

        // Resuming the main screen makes it read the saved list again; 500 ms lets the app open
        // the UvcMachine's socket and show Connected.
        mainController.pause().resume()
        AppHost.run(500)
        assertEquals("UVC-07: Connected", AppHost.rowText(mainController.get().main_device_list.getChildAt(0)))
    }

    @Test
    fun deniedPermissionIsAskedAgainBeforeAnyDiscovery() {
        AppHost.reset("en")
        val add = openAddDevice(AppHost.start().get()).get()
        // No permission is granted in this test, so opening the screen asks for them under
        // REQUEST_SEARCH_BT and does not scan.
        val first = shadowOf(add).lastRequestedPermission
        assertEquals(AppContext.REQUEST_SEARCH_BT, first.requestCode)
        assertFalse(adapter.isDiscovering)

        answer(add, PackageManager.PERMISSION_DENIED) // denied for good: the system would refuse at once, so it is not asked again
        assertSame(first, shadowOf(add).lastRequestedPermission)

        // The refresh button asks again even after a denial the system would not show a dialog
        // for.
        add.btn_floating_refresh.performClick()
        val second = shadowOf(add).lastRequestedPermission
        assertNotSame(first, second)
        // With the rationale flag set, a denial counts as one the user may still reverse, so the
        // screen asks again at once.
        for (permission in second.requestedPermissions) shadowOf(add.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        answer(add, PackageManager.PERMISSION_DENIED)
        assertNotSame(second, shadowOf(add).lastRequestedPermission)
        assertFalse(adapter.isDiscovering)

        // Permissions are granted in the shadow before the answer so that the discovery the screen
        // then starts is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*first.requestedPermissions)
        answer(add, PackageManager.PERMISSION_GRANTED)
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun aMachineStillBondingIsSavedAfterARefresh() {
        AppHost.reset("en")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val addController = openAddDevice(AppHost.start().get())
        val add = addController.get()
        val machine = UvcMachine("UVC-07", "00:11:22:33:44:07")
        broadcast(BluetoothDevice.ACTION_FOUND, machine.device)
        shadowOf(machine.device).setCreatedBond(true)
        shadowOf(add.search_device_list).performItemClick(0)
        shadowOf(machine.device).setBondState(BluetoothDevice.BOND_BONDING)
        // Pairing is started but left in BOND_BONDING, so this resume finds it unfinished and
        // saves nothing yet.
        addController.pause().resume()

        // A refresh restarts discovery; the pending device must still be saved once its bond
        // completes afterwards, as the toast and prefs show after 500 ms.
        add.btn_floating_refresh.performClick()
        AppHost.bond(machine.device)
        AppHost.run(500)
        assertEquals("Machine added", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf(machine.address to "UVC-07"), prefs.bondedDevices)
    }

    @Test
    fun onlyNewNamedMachinesAreListedAndOneThatCannotBondStays() {
        AppHost.reset("en")
        // UVC-01 is already saved, so finding it again must not list it.
        AppHost.savedMachine("UVC-01", "00:11:22:33:44:01")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val add = openAddDevice(AppHost.start().get()).get()

        broadcast(BluetoothDevice.ACTION_FOUND, adapter.getRemoteDevice("00:11:22:33:44:01"))
        // This address has no name set, so it is left out as well.
        broadcast(BluetoothDevice.ACTION_FOUND, adapter.getRemoteDevice("00:11:22:33:44:99"))
        val found = UvcMachine("UVC-08", "00:11:22:33:44:08").device
        broadcast(BluetoothDevice.ACTION_FOUND, found)
        broadcast(BluetoothDevice.ACTION_FOUND, found) // discovery often reports a device again
        // Of four found broadcasts only UVC-08 is listed, and only once.
        assertEquals(listOf("UVC-08 00:11:22:33:44:08"), rows(add))

        // Without setCreatedBond the shadow's createBond fails, so the screen toasts, stays open
        // and leaves the saved map as it was.
        shadowOf(add.search_device_list).performItemClick(0)
        assertEquals("This machine cannot be paired", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertEquals(setOf("00:11:22:33:44:01"), prefs.bondedDevices.keys)

        add.btn_floating_refresh.performClick()
        // A refresh clears the list before discovering again.
        assertEquals(emptyList<String>(), rows(add))
    }
}
