/*
 * Runs the add-device screen end to end. Each test starts from freshProcess, signs in through a
 * home screen, creates a room named Lounge in the mesh engine and opens the add-device screen on
 * that room. It then taps rows of the scanned bulb list and waits for labels, progress, dialogs,
 * mesh groups, database rows and cloud devices to reach expected states. The helpers find rows by
 * the name text they show, so every check reads what is on screen. Every controller opened is kept
 * in shown, so leave can pause the front screen, destroy them all and stop the scan after each
 * test.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.home.freshProcess
import com.renbevia.smartplus.room.AppDatabase
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.foundation.SimulatedBulb
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import localserver.LocalFileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Adding bulbs to a room through the running app, against the bulb stand-in (this class's bulbs
 * file, each test taking its own bulb) and the local firmware server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class AddDeviceActivityTest {

    /**
     * Runs once before any test of the class, so every test sees the same bulbs file.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun bulbs() {
            // Points the telink.bulbs system property at the bulbs.json resource beside this
            // class; the `!!` fails class setup if the resource is missing.
            System.setProperty("telink.bulbs", AddDeviceActivityTest::class.java.getResource("bulbs.json")!!.path)
        }
    }

    /**
     * Robolectric keeps the database, mesh service, engine and network queue from the previous
     * test in the same process, so each test resets them first.
     */
    @Before
    fun setUp() = freshProcess()

    /**
     * Controllers in start order, with the home first and the add-device screen last; leave relies
     * on last() being the front screen.
     */
    private val shown = mutableListOf<ActivityController<*>>()

    /** The front screen pauses, all close (their observers go) and the scan stops, as on leaving; Bluetooth is back on. */
    @After
    fun leave() {
        // Some tests switch Bluetooth off mid-test, so it is switched back on before teardown.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Only the front screen is paused and stopped here, because screen() already paused and
        // stopped the home.
        shown.last().pause().stop()
        shown.forEach { it.destroy() }
        MeshEngineBLEManager.shared.stopBLEScan()
        // Lets work posted during teardown run before the next test starts.
        AppFixture.idle()
    }

    /**
     * Home for a signed-in user (paused behind, as the app leaves it), a room made through the
     * engine, and the add-device screen on it, fetching its firmware list from [firmwareServer].
     */
    private fun screen(email: String, firmwareServer: String? = null): AddDeviceActivity {
        // The local file server runs before the screen opens, so the screen's firmware list
        // request can be answered.
        LocalFileServer.start()
        // The home is paused and stopped at once, as it sits behind the add-device screen in the
        // app.
        shown += AppFixture.home(email).also { it.pause().stop() }
        MeshEngineManager.shared.mEngine.createGroup("Lounge")
        // The base URL is overridden only when a server is given, and it is set before the
        // add-device screen starts.
        firmwareServer?.let { System.setProperty(LocalFileServer.BASE_URL_SETTING, it) }
        // The room_name extra names the group created above.
        return AppFixture.start(AddDeviceActivity::class.java, "room_name" to "Lounge").also { shown += it }.get()
    }

    private fun rows(a: AddDeviceActivity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.recyclerViewDevices)
        // A hidden list counts as empty, so a refresh that hides the list reads as no names;
        // otherwise this returns the row views currently attached.
        return if (!list.isShown) emptyList() else (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(a: AddDeviceActivity) = rows(a).map { it.findViewById<TextView>(R.id.bleDeviceName).text.toString() }
    /**
     * Exact match on the name text; null until the scan lists that name.
     */
    private fun row(a: AddDeviceActivity, name: String) = rows(a).firstOrNull { it.findViewById<TextView>(R.id.bleDeviceName).text == name }
    private fun label(a: AddDeviceActivity, name: String) =
        row(a, name)?.findViewById<TextView>(R.id.provisioningDeviceLabel)?.takeIf { it.isShown }?.text?.toString()
    private fun progress(a: AddDeviceActivity, name: String) = row(a, name)?.findViewById<ProgressBar>(R.id.progressiveBG)?.progress

    /** Taps [id] on the row of [name] once the scan lists it. */
    private fun tap(a: AddDeviceActivity, name: String, id: Int) {
        // Fails the test if the row never appears; the row is then looked up again for the click.
        assertTrue(AppFixture.until { row(a, name) != null })
        row(a, name)!!.findViewById<View>(id).performClick()
    }

    private fun text(id: Int) = AppFixture.app.getString(id)

    /** Whether a view under [root] shows [text] (a window's decor view: snackbars included). */
    private fun shows(root: View, text: String): Boolean = (root is TextView && root.isShown && root.text.toString() == text) ||
        (root is ViewGroup && (0 until root.childCount).any { shows(root.getChildAt(it), text) })

    /**
     * Skips fragments of the class whose dialog is gone or not showing, so a dismissed dialog does
     * not count.
     */
    private fun dialog(a: AddDeviceActivity, cls: Class<*>) =
        a.supportFragmentManager.fragments.firstOrNull { cls.isInstance(it) && (it as DialogFragment).dialog?.isShowing == true } as DialogFragment?

    /** The firmware version a bulb reports, read as the app reads it. */
    private fun version(mac: String) = String(SimulatedBulb.byMac(mac).read(UUIDInfo.SERVICE_DEVICE_INFO, UUIDInfo.CHARACTERISTIC_FW_VERSION)).trim('\u0000')

    /** Selects [bulb] and lets the update dialog's OK start its firmware update. */
    private fun updateDialogOk(a: AddDeviceActivity, bulb: String) {
        tap(a, bulb, R.id.imgAddDevice)
        // Checks the message before pressing OK, so any other alert fails the test instead of
        // being accepted.
        assertTrue(AppFixture.until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals(text(R.string.update_device_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsBulbsInRangeAndRefreshesOnPull() {
        val a = screen("list@example.com")
        val inRange = listOf("T-Bulb-RGB", "T-Bulb-RGB-2", "T-Bulb-RGB-3")
        // containsAll lets other bulbs appear too; only these three are required.
        assertTrue(AppFixture.until { names(a).containsAll(inRange) })
        a.onRefresh()
        AppFixture.idle()
        // Right after onRefresh and one idle, the list is hidden and the progress bar shows.
        assertTrue(names(a).isEmpty() && a.findViewById<View>(R.id.progressBarAddDevice).isShown)
        // The rescan gets a longer limit than the other waits.
        assertTrue(AppFixture.until(40_000) { names(a).containsAll(inRange) })
        // The progress bar goes away once rows are listed again.
        assertFalse(a.findViewById<View>(R.id.progressBarAddDevice).isShown)
    }

    @Test
    fun provisionsSelectedBulbIntoRoomAndBlinksIt() {
        val a = screen("provision@example.com")
        // The tap uses the unprovisioned name; once added, the row shows the mesh name Bulb-CT-2,
        // which the wait below watches.
        tap(a, "T-Bulb-CT-2", R.id.imgAddDevice)
        // Distinct (label, progress) pairs in first-seen order, because mutableSetOf keeps
        // insertion order.
        val seen = mutableSetOf<Pair<String?, Int?>>()
        assertTrue(AppFixture.until(20_000) {
            seen += label(a, "T-Bulb-CT-2") to progress(a, "T-Bulb-CT-2")
            label(a, "Bulb-CT-2") == text(R.string.label_device_added)
        })
        // mapNotNull drops samples with no row. If a progress value were sampled with two labels
        // it would appear twice here, so each step must keep a single label.
        assertEquals(listOf(0, 20, 30, 60), seen.mapNotNull { it.second })
        // While provisioning, the old row's label is either hidden or shows the provisioning text.
        assertTrue(seen.all { it.first == null || it.first == text(R.string.provisioning_device) })
        // The new device is checked in three places: the engine's group, the local database and
        // the cloud list.
        assertEquals(listOf("Bulb-CT-2"), MeshEngineManager.shared.mEngine.getGroupComponent("Lounge"))
        assertEquals(listOf("Bulb-CT-2"), AppDatabase.getInstance().provisionedDeviceDao.getAllProvisionedDevices().map { it.deviceName })
        val answers = AppFixture.Answers()
        ThinCloudManager.getDevices(answers)
        assertTrue(AppFixture.until { "getDevices" in answers.success })
        @Suppress("UNCHECKED_CAST")
        val cloud = (answers.success["getDevices"] as retrofit2.Response<List<Device>>).body()!!
        assertEquals(listOf("Bulb-CT-2"), cloud.map { it.custom().get("deviceMeshName").asString })
        // the test blink: the bulb goes off, then on again
        val node = MeshDeviceManager.getDeviceByName("Bulb-CT-2")!!
        // The two waits run in order, so the bulb must reach off before it is seen on again.
        assertTrue(AppFixture.until { node.onOff == 0 })
        assertTrue(AppFixture.until { node.onOff == 1 })
    }

    @Test
    fun updatesFirmwareFromTheUpdateDialog() {
        val a = screen("update@example.com")
        updateDialogOk(a, "T-Bulb-RGB")
        // Labels sampled on each poll until the result alert shows; sampling stops once the alert
        // is up.
        val seen = mutableListOf<String?>()
        assertTrue(AppFixture.until(20_000) {
            seen += label(a, "T-Bulb-RGB")
            ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        })
        // Both phases must have been seen, though not necessarily in order.
        assertTrue(seen.containsAll(listOf(text(R.string.text_retrieving_update), text(R.string.text_upgrading))))
        // The alert shows the bulb name, a newline, then the success message.
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "T-Bulb-RGB\n" + text(R.string.label_device_upgrade_success)))
        // Reads the version back from the bulb by its address, as the app would after the update.
        assertEquals("35.02.00", version("A4:C1:38:20:00:05"))
        // the list refreshes: emptied, then the bulb (still to be added) listed again
        assertTrue(AppFixture.until { names(a).isEmpty() })
        assertTrue(AppFixture.until(40_000) { row(a, "T-Bulb-RGB") != null })
    }

    @Test
    fun updatesAHomeKitBulbWhichIsThenListedToBeAdded() {
        val a = screen("homekit@example.com")
        // Uses the download-firmware icon, not the add icon, for this bulb.
        tap(a, "T-Bulb-RGB-HK", R.id.imgDownloadFirmware)
        assertTrue(AppFixture.until(20_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "T-Bulb-RGB-HK\n" + text(R.string.label_device_upgrade_success)))
        // the list refreshes: the bulb, a mesh bulb now, is offered to be added
        assertTrue(AppFixture.until { names(a).isEmpty() })
        // After the update, the row must offer the add icon.
        assertTrue(AppFixture.until(40_000) { row(a, "T-Bulb-RGB-HK")?.findViewById<View>(R.id.imgAddDevice)?.isShown == true })
    }

    @Test
    fun cancelsAnUpdate() {
        val a = screen("cancel@example.com")
        updateDialogOk(a, "T-Bulb-RGB-2")
        // Waits for the upgrading label so the cancel interrupts an update already running.
        assertTrue(AppFixture.until { label(a, "T-Bulb-RGB-2") == text(R.string.text_upgrading) })
        row(a, "T-Bulb-RGB-2")!!.findViewById<View>(R.id.cancelOTA).performClick()
        // Lets the cancel settle before the label and the version are read.
        AppFixture.idle(3000)
        assertEquals(text(R.string.text_upgrading_cancel), label(a, "T-Bulb-RGB-2"))
        // The bulb still reports its earlier version, so the image was not applied.
        assertEquals("35.01.02", version("A4:C1:38:20:00:06"))
    }

    @Test
    fun retriesAnUpdateAfterADisconnect() {
        val a = screen("retry@example.com")
        updateDialogOk(a, "T-Bulb-RGB-3")
        assertTrue(AppFixture.until { label(a, "T-Bulb-RGB-3") == text(R.string.text_upgrading) })
        // Switching Bluetooth off mid-upgrade drops the connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertTrue(AppFixture.until { row(a, "T-Bulb-RGB-3")?.findViewById<View>(R.id.cvDeviceDisconnectedContainer)?.isShown == true })
        // Bluetooth is back on before the retry tap, so the reconnect can succeed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        row(a, "T-Bulb-RGB-3")!!.findViewById<View>(R.id.cvDeviceDisconnectedContainer).performClick()
        // Right after the tap, the label already shows the connecting error text, with no wait.
        assertEquals(text(R.string.error_ota_connecting), label(a, "T-Bulb-RGB-3"))
        assertTrue(AppFixture.until(20_000) { version("A4:C1:38:20:00:07") == "35.02.00" })
    }

    @Test
    fun renamesAProvisionedBulb() {
        val a = screen("rename@example.com")
        tap(a, "T-Bulb-CT", R.id.imgAddDevice)
        assertTrue(AppFixture.until(20_000) { label(a, "Bulb-CT") == text(R.string.label_device_added) })
        // Tapping the name of the added row opens the edit dialog.
        row(a, "Bulb-CT")!!.findViewById<View>(R.id.bleDeviceName).performClick()
        AppFixture.idle()
        val edit = dialog(a, com.renbevia.smartplus.presentation.components.AddEditDialog::class.java)!!.requireView()
        val name = edit.findViewById<EditText>(R.id.et_name)
        val save = edit.findViewById<View>(R.id.btn_save)
        // The field is prefilled with the name without its -CT part.
        assertEquals("Bulb", name.text.toString())
        name.setText("")
        // An empty name disables save.
        assertFalse(save.isEnabled)
        // A trailing space counts as the same name: the error shows and the group member stays
        // unchanged.
        name.setText("Bulb ")
        save.performClick()
        AppFixture.idle()
        assertTrue(shows(a.window.decorView, text(R.string.error_same_entry)))
        assertEquals(listOf("Bulb-CT"), MeshEngineManager.shared.mEngine.getGroupComponent("Lounge"))
        // A new name keeps the -CT part, in the list, the engine group and the database.
        name.setText("Desk")
        save.performClick()
        assertTrue(AppFixture.until { row(a, "Desk-CT") != null })
        assertEquals(listOf("Desk-CT"), MeshEngineManager.shared.mEngine.getGroupComponent("Lounge"))
        assertEquals(listOf("Desk-CT"), AppDatabase.getInstance().provisionedDeviceDao.getAllProvisionedDevices().map { it.deviceName })
    }

    @Test
    fun failedProvisioningShowsItsPopupAndRetryTriesAgain() {
        val a = screen("failed@example.com")
        tap(a, "T-Bulb-CT-3", R.id.imgAddDevice)
        // Bluetooth goes off right after the tap, so provisioning fails and the warning popup
        // appears.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertTrue(AppFixture.until { dialog(a, com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog::class.java) != null })
        val popup = dialog(a, com.renbevia.smartplus.presentation.components.GenericWarningFragmentDialog::class.java)!!.requireView()
        assertEquals(text(R.string.provision_failed), popup.findViewById<TextView>(R.id.tv_title).text)
        // Bluetooth is back on before the positive button retries.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        popup.findViewById<View>(R.id.btn_positive).performClick()
        assertTrue(AppFixture.until(20_000) { label(a, "Bulb-CT-3") == text(R.string.label_device_added) })
    }

    @Test
    fun aBulbPickedWhileTheFirmwareListTimesOutIsAddedOnceItComesEvenWithoutItsFirmware() {
        // A loopback socket that never accepts leaves the firmware list request unanswered; use
        // closes it when the test ends.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val a = screen("late@example.com", "http://127.0.0.1:${silent.localPort}/")
            tap(a, "T-Lamp-CT", R.id.imgAddDevice)
            AppFixture.idle(2100)
            Thread.sleep(1000) // the list is asked for again, unanswered; then the server is back
            LocalFileServer.start()
            // Passes once any device is in Lounge, even though its firmware list was never
            // answered.
            assertTrue(AppFixture.until(40_000) { MeshEngineManager.shared.mEngine.getGroupComponent("Lounge").isNotEmpty() })
        }
    }

    @Test
    fun backIsRefusedWhileProvisioning() {
        val a = screen("back@example.com")
        tap(a, "CY-Bulb-W", R.id.imgAddDevice)
        // Back during provisioning does not finish the screen.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        // Waits for both the device in the room and the screen allowing back again.
        assertTrue(AppFixture.until(20_000) { MeshEngineManager.shared.mEngine.getGroupComponent("Lounge").isNotEmpty() && a.isBackAllow })
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
