/*
 * Opens one device's screen the way a user reaches it, from home's room list to the room's device
 * list to the device, and checks that each control reaches the mesh engine, the local database and
 * the cloud record. Each test uses its own account after freshProcess has run. node() gives the
 * home a "Desk" room holding the bulb under test, plus one room with a "CY-Bulb-W" bulb for each
 * extra room name. Each screen is built from the intent the previous one started, taken with
 * nextOf. Checks poll with until because the engine and the cloud answer asynchronously.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.AppFixture.idle
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.components.RoomListDialog
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.home.ask
import com.renbevia.smartplus.presentation.refactor_view.home.brightness
import com.renbevia.smartplus.presentation.refactor_view.home.cloudDevice
import com.renbevia.smartplus.presentation.refactor_view.home.dialogView
import com.renbevia.smartplus.presentation.refactor_view.home.engine
import com.renbevia.smartplus.presentation.refactor_view.home.freshProcess
import com.renbevia.smartplus.presentation.refactor_view.home.homeWith
import com.renbevia.smartplus.presentation.refactor_view.home.nextOf
import com.renbevia.smartplus.presentation.refactor_view.home.onOff
import com.renbevia.smartplus.presentation.refactor_view.home.row
import com.renbevia.smartplus.presentation.refactor_view.home.scan
import com.renbevia.smartplus.presentation.refactor_view.home.slide
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NodeActivityTest {

    @Before
    fun setUp() = freshProcess()

    /** The device's screen as the room's device list opens it. */
    private fun openDevice(home: HomeActivity, room: String, device: String): NodeActivity {
        // Refreshes home so the room list loads; the wait below holds until its adapter has at
        // least one row before a room is looked up by name.
        home.onRefresh()
        home.findViewById<RecyclerView>(R.id.recyclerViewRooms).also { until { it.adapter!!.itemCount > 0 } }
            .row(room).findViewById<View>(R.id.textViewDeviceCount).performClick()
        // The room screen is built by hand from the intent home started, since Robolectric does
        // not launch started activities on its own.
        val roomScreen = Robolectric.buildActivity(RoomActivity::class.java, nextOf(RoomActivity::class.java)).setup().get()
        // Lets the room's device list fill before the device's row is searched.
        idle(100)
        roomScreen.findViewById<RecyclerView>(R.id.recyclerViewRoomDevices).row(device).performClick()
        // The device screen is built the same way, and the short idle lets it load before the test
        // touches it.
        return Robolectric.buildActivity(NodeActivity::class.java, nextOf(NodeActivity::class.java)).setup().get().also { idle(100) }
    }

    /**
     * Example: node(e, "T-Bulb-RGB", "Garden") gives Desk with T-Bulb-RGB and Garden with
     * CY-Bulb-W, and it always opens the Desk bulb.
     */
    private fun node(email: String, bulb: String, vararg rooms: String) =
        openDevice(homeWith(email, "Desk" to bulb, *rooms.map { it to "CY-Bulb-W" }.toTypedArray()).get(), "Desk", bulb)

    @Test
    fun theDeviceTurnsOffAndOn() {
        val node = node("nodeonoff@example.com", "T-Bulb-RGB")
        node.findViewById<View>(R.id.buttonLightOff).performClick()
        // The engine's on/off state must read 0 after the off button, and the cloud record's power
        // must turn false as well.
        assertTrue(until { onOff("T-Bulb-RGB") == 0 })
        assertTrue(until { cloudDevice("T-Bulb-RGB")!!["power"].asBoolean == false })
        node.findViewById<View>(R.id.buttonLightOn).performClick()
        assertTrue(until { onOff("T-Bulb-RGB") == 1 })
    }

    @Test
    fun theBrightnessIsSet() {
        val node = node("nodedim@example.com", "T-Bulb-CT")
        slide(node.findViewById<SeekBar>(R.id.seekBarBrightness), 60)
        // Sliding the bar to 60 must read back as a brightness of 30, so the bar's position is not
        // sent as it stands.
        assertEquals(30, brightness("T-Bulb-CT"))
    }

    @Test
    fun aColourBulbTakesAColour() {
        val rgb = node("nodecolour@example.com", "T-Bulb-RGB")
        // A colour bulb shows the hue control and hides the temperature one; a hue of 240 must
        // come back unchanged from getHSL.
        assertEquals(View.VISIBLE, rgb.findViewById<View>(R.id.layoutColorControl).visibility)
        assertEquals(View.GONE, rgb.findViewById<View>(R.id.layoutTemperatureControl).visibility)
        slide(rgb.findViewById<SeekBar>(R.id.seekBarHue), 240)
        assertEquals(240, ask { cb -> engine.getHSL("T-Bulb-RGB") { _, _, _, hue, _, _ -> cb(listOf(hue)) } }[0])
    }

    @Test
    fun aTemperatureBulbTakesATemperature() {
        val ct = node("nodetemp@example.com", "T-Bulb-CT")
        assertEquals(View.GONE, ct.findViewById<View>(R.id.layoutColorControl).visibility)
        assertEquals(View.VISIBLE, ct.findViewById<View>(R.id.layoutTemperatureControl).visibility)
        // The temperature bar at 1300 must read back from getCTL as 4000 kelvin, so the bar's
        // position is converted before it is sent.
        slide(ct.findViewById<SeekBar>(R.id.seekBarTemperature), 1300)
        assertEquals(4000, ask { cb -> engine.getCTL("T-Bulb-CT") { _, _, _, _, kelvin, _, _, _ -> cb(listOf(kelvin)) } }[0])
    }

    @Test
    fun theDeviceIsRenamedInTheMeshTheDatabaseAndTheCloud() {
        val node = node("noderename@example.com", "T-Bulb-CT")
        node.findViewById<View>(R.id.buttonRenameDevice).performClick()
        val dialog = dialogView(node, AddEditDialog::class.java.simpleName)
        // The dialog offers only the part of the name before the first dash: "T" for "T-Bulb-CT".
        // Saving "Lamp" gives "Lamp-CT" in the mesh, the title and the database, while the cloud
        // stores just "Lamp".
        assertEquals("T", dialog.findViewById<EditText>(R.id.et_name).text.toString())
        dialog.findViewById<EditText>(R.id.et_name).setText("Lamp")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(until { "Lamp-CT" in engine.allDevices })
        assertEquals("Lamp-CT", node.supportActionBar!!.title)
        assertEquals(1, AppDatabase.instance.provisionedDeviceDao.getDevicesFromName("Lamp-CT").size)
        assertTrue(until { cloudDevice("Lamp-CT")?.get("name")?.asString == "Lamp" })
        // The device's ID must still be found under the new name.
        assertTrue(Utility.getDeviceIDFromName("Lamp-CT").isNotEmpty())
    }

    @Test
    fun theDeviceMovesToAnotherRoom() {
        val node = node("nodemove@example.com", "T-Bulb-RGB", "Garden")
        node.findViewById<View>(R.id.buttonMoveDevice).performClick()
        // Moves the bulb by tapping the "Garden" row in the room list dialog.
        dialogView(node, RoomListDialog::class.java.simpleName).findViewById<RecyclerView>(R.id.recyclerViewRoomsList).row("Garden").performClick()
        // The bulb must join Garden's group and leave Desk's, and a toast must confirm the move.
        assertTrue(until { "T-Bulb-RGB" in engine.getGroupComponent("Garden") })
        assertFalse("T-Bulb-RGB" in engine.getGroupComponent("Desk"))
        assertEquals("Moved to Garden", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theDeviceIsResetAndRemovedFromTheCloudAndTheDatabase() {
        val node = node("nodereset@example.com", "T-Bulb-CT")
        // The ID is read while the device is still known, so the database can be checked for it
        // after the removal.
        val id = Utility.getDeviceIDFromName("T-Bulb-CT")
        node.findViewById<View>(R.id.buttonRemoveDevice).performClick()
        dialogView(node, ConfirmationDialog::class.java.simpleName).findViewById<View>(R.id.btn_yes).performClick()
        // The screen finishes once the reset is done; up to 15 s are allowed.
        assertTrue(until(15_000) { node.isFinishing })
        assertFalse("T-Bulb-CT" in engine.allDevices)
        // After leaving the mesh, the bulb must be found again by a scan.
        assertTrue(scan("T-Bulb-CT") != null)
        assertTrue(until { cloudDevice("T-Bulb-CT") == null })
        assertTrue(AppDatabase.instance.deviceDao.getDeviceInfo(id).isEmpty())
    }

    @Test
    fun aResetWithoutAnswerOffersARetry() {
        val node = node("nodetimeout@example.com", "T-Bulb-CT", "Attic")
        node.findViewById<View>(R.id.buttonRemoveDevice).performClick()
        dialogView(node, ConfirmationDialog::class.java.simpleName).findViewById<View>(R.id.btn_yes).performClick()
        // Another reset takes over the mesh's kick-out before this one answers.
        engine.resetDevice("CY-Bulb-W")
        // After 31 s of idle time with no answer from the bulb, the screen must be showing its
        // retry dialog in mAlertDialog.
        idle(31_000)
        val retry = node.mAlertDialog!!
        assertTrue(retry.isShowing)
        // Retrying, with the other reset out of the way, must remove the bulb and close the
        // screen.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until(15_000) { node.isFinishing })
        assertFalse("T-Bulb-CT" in engine.allDevices)
    }
}
