/*
 * Exercises RoomActivity and CreateRoomActivity through the screens Home starts, checking the mesh
 * engine's groups and devices and the cloud copy of each device. Every test begins from a fresh
 * process state. The room screens are built by hand from the intent that Home or
 * CreateRoomActivity actually started, which nextOf returns. Rooms are set up either with
 * homeWith, which places named bulbs in them, or as empty groups created directly on the engine.
 * Control, rename and delete actions are then checked against engine state, which is read back
 * through callback queries, and against the cloud device records.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.idle
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.AddEditDialog
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity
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
import com.renbevia.smartplus.presentation.refactor_view.home.shows
import com.renbevia.smartplus.presentation.refactor_view.home.slide
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity
import com.renbevia.smartplus.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomActivityTest {

    /**
     * Runs before every test, so groups and devices from one test do not carry into the next.
     */
    @Before
    fun setUp() = freshProcess()

    /** CreateRoomActivity as Home's add-room button starts it. */
    private fun createRoom(home: HomeActivity): CreateRoomActivity {
        home.findViewById<View>(R.id.buttonAddRoom).performClick()
        // Builds the activity from the intent Home actually started, so any extras Home sets are
        // used.
        return Robolectric.buildActivity(CreateRoomActivity::class.java, nextOf(CreateRoomActivity::class.java)).setup().get()
    }

    private fun suggestions(create: CreateRoomActivity) = create.findViewById<RecyclerView>(R.id.recyclerViewFilteredRooms)

    /** The room as Home opens it from its row (on its device list when [devices]). */
    private fun openRoom(home: HomeActivity, room: String, devices: Boolean): RoomActivity {
        // A refresh makes Home reload its rooms, including groups created directly on the engine
        // after Home opened.
        home.onRefresh()
        val list = home.findViewById<RecyclerView>(R.id.recyclerViewRooms)
        // Retries until the row exists; row fails while the room is not yet listed, so runCatching
        // turns that failure into a retry.
        until { runCatching { list.row(room) }.isSuccess }
        val row = list.row(room)
        (if (devices) row.findViewById(R.id.textViewDeviceCount) else row).performClick()
        // The short idle lets the room screen finish loading before callers inspect it.
        return Robolectric.buildActivity(RoomActivity::class.java, nextOf(RoomActivity::class.java)).setup().get().also { idle(100) }
    }

    @Test
    fun aSuggestedRoomIsCreatedAndOpensInRoomActivity() {
        val create = createRoom(AppFixture.home("suggest@example.com").get())
        suggestions(create).row("Bedroom").performClick()
        // Creating the room from a suggestion finishes CreateRoomActivity.
        assertTrue(until { create.isFinishing })
        assertTrue("Bedroom" in engine.allGroups)
        val intent = nextOf(RoomActivity::class.java)
        // A new room is opened with a device count of 0; the -1 default would show that the extra
        // is missing.
        assertEquals(0, intent.getIntExtra(Constants.KEY_DEVICE_COUNT, -1))
        val room = Robolectric.buildActivity(RoomActivity::class.java, intent).setup().get().also { idle(100) }
        assertEquals("Bedroom", room.supportActionBar!!.title)
        // An empty room shows its no-devices view.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.textNoDevices).visibility)
    }

    @Test
    fun aTypedRoomNameIsCreatedAndANameInUseRefused() {
        val home = AppFixture.home("typed@example.com").get()
        var create = createRoom(home)
        create.findViewById<EditText>(R.id.editTextSearch).setText("Attic")
        // A name that matches no preset suggestion is offered as the single row that can be
        // tapped.
        assertTrue(until { suggestions(create).adapter!!.itemCount == 1 })
        suggestions(create).row("Attic").performClick()
        assertTrue(until { "Attic" in engine.allGroups })
        // Takes the RoomActivity start made by the first creation, so the duplicate attempt below
        // starts from a clean slate.
        nextOf(RoomActivity::class.java)
        create = createRoom(home)
        create.findViewById<EditText>(R.id.editTextSearch).setText("Attic")
        assertTrue(until { suggestions(create).adapter!!.itemCount == 1 })
        suggestions(create).row("Attic").performClick()
        // The duplicate is refused with a message, and the screen stays open.
        assertTrue(until { create.shows("A room or device with this name already exists.") })
        assertFalse(create.isFinishing)
        // Exactly one Attic group remains, so the refusal created no second copy.
        assertEquals(1, engine.allGroups.count { it == "Attic" })
    }

    @Test
    fun theRoomListsItsDevicesAndOpensOne() {
        val home = homeWith("devices@example.com", "Den" to "T-Bulb-CT", "Den" to "CY-Bulb-W").get()
        val room = openRoom(home, "Den", devices = true)
        // The subtitle counts both bulbs placed in Den.
        assertEquals("2 devices", room.supportActionBar!!.subtitle)
        val list = room.findViewById<RecyclerView>(R.id.recyclerViewRoomDevices)
        // Looking the row up is itself the check that the second bulb is listed.
        list.row("CY-Bulb-W")
        list.row("T-Bulb-CT").performClick()
        val node = nextOf(NodeActivity::class.java)
        // The device screen receives both the node name and the room it was opened from.
        assertEquals("T-Bulb-CT", node.getStringExtra(NodeActivity.KEY_NODE_NAME))
        assertEquals("Den", node.getStringExtra(Constants.KEY_GROUP))
    }

    @Test
    fun addDeviceOpensAddDeviceForTheRoom() {
        val home = AppFixture.home("adddev@example.com").get()
        engine.createGroup("Porch")
        openRoom(home, "Porch", devices = true).findViewById<View>(R.id.buttonAddDevice).performClick()
        // The room travels to AddDeviceActivity under the plain key "room_name", not a Constants
        // key.
        assertEquals("Porch", nextOf(AddDeviceActivity::class.java).getStringExtra("room_name"))
    }

    @Test
    fun masterControlSwitchesDimsAndColoursTheWholeRoom() {
        val home = homeWith("master@example.com", "Hall" to "T-Bulb-CT", "Hall" to "T-Bulb-RGB").get()
        // This time the room is opened from its row rather than from the device count.
        val room = openRoom(home, "Hall", devices = false)
        room.findViewById<View>(R.id.buttonLightOff).performClick()
        // The off button acts on every bulb in the room; the engine is polled until both report 0.
        assertTrue(until { onOff("T-Bulb-CT") == 0 && onOff("T-Bulb-RGB") == 0 })
        room.findViewById<View>(R.id.buttonLightOn).performClick()
        assertTrue(until { onOff("T-Bulb-CT") == 1 && onOff("T-Bulb-RGB") == 1 })
        slide(room.findViewById<SeekBar>(R.id.seekBarBrightness), 40)
        // A slider position of 40 is expected to read back as brightness 20 on both bulbs.
        assertEquals(20, brightness("T-Bulb-CT"))
        assertEquals(20, brightness("T-Bulb-RGB"))
        // Hall holds both T-Bulb-RGB and T-Bulb-CT, and the colour and temperature panels are both
        // expected to be visible.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.layoutColorControl).visibility)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.layoutTemperatureControl).visibility)
        slide(room.findViewById<SeekBar>(R.id.seekBarHue), 120)
        // ask turns the engine's HSL callback into a value; only the hue argument is kept.
        assertEquals(120, ask { cb -> engine.getHSL("T-Bulb-RGB") { _, _, _, hue, _, _ -> cb(listOf(hue)) } }[0])
        // The hue also has to reach the cloud device record, which is polled because it is written
        // asynchronously.
        assertTrue(until { cloudDevice("T-Bulb-RGB")!!["hue"].asInt == 120 })
        slide(room.findViewById<SeekBar>(R.id.seekBarTemperature), 1300)
        // A temperature slider position of 1300 is expected to become 4000 K on the CT bulb, both
        // in the engine and in the cloud.
        assertEquals(4000, ask { cb -> engine.getCTL("T-Bulb-CT") { _, _, _, _, kelvin, _, _, _ -> cb(listOf(kelvin)) } }[0])
        assertTrue(until { cloudDevice("T-Bulb-CT")!!["temperature"].asInt == 4000 })
    }

    @Test
    fun aRoomIsRenamedAndANameInUseRefused() {
        val home = AppFixture.home("rename@example.com").get()
        engine.createGroup("Garage")
        engine.createGroup("Cellar")
        val room = openRoom(home, "Garage", devices = true)
        // Rename is reached through the options menu, which opens AddEditDialog as a tagged
        // fragment.
        shadowOf(room).clickMenuItem(R.id.actionRenameRoom)
        var dialog = dialogView(room, AddEditDialog::class.java.simpleName)
        dialog.findViewById<EditText>(R.id.et_name).setText("Cellar")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        // A name already used by Cellar is refused, and the same dialog stays usable for a second
        // try.
        assertTrue(until { room.shows("A room or device with this name already exists.") })
        dialog.findViewById<EditText>(R.id.et_name).setText("Workshop")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        // A rename replaces the group: the new name appears and the old one is gone.
        assertTrue(until { "Workshop" in engine.allGroups && "Garage" !in engine.allGroups })
        assertEquals("Workshop", room.supportActionBar!!.title)
        // The activity's own room name field changes too, not only the title shown.
        assertEquals("Workshop", room.mRoomName)
    }

    @Test
    fun deletingARoomResetsItsDevicesAndRemovesTheirCloudDevices() {
        val home = homeWith("delroom@example.com", "Loft" to "CY-Bulb-W").get()
        val room = openRoom(home, "Loft", devices = true)
        shadowOf(room).clickMenuItem(R.id.actionDeleteRoom)
        dialogView(room, ConfirmationDialog::class.java.simpleName).findViewById<View>(R.id.btn_yes).performClick()
        // A longer timeout than usual, because deleting a room resets each of its devices first.
        assertTrue(until(15_000) { room.isFinishing })
        assertFalse("Loft" in engine.allGroups)
        assertFalse("CY-Bulb-W" in engine.allDevices)
        // The device's cloud record is removed as well; it is polled until it is null.
        assertTrue(until { cloudDevice("CY-Bulb-W") == null })
    }
}
