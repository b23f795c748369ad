/*
 * Exercises device operations of the current mesh engine against bulbs set up through MeshBulbs.
 * Before each test the engine of this app start goes into MeshEngineManager.shared, and after each
 * test every device is reset, so the bulbs are unprovisioned again for the next test. Most tests
 * build a network, provision bulbs, call an engine method with a status callback and poll until it
 * fires. observeCommands adds a manager-level observer, whose (command, value) reports are
 * compared in order after a short idle. Callbacks report 0 when the call went through, and a
 * refused call returns a MeshState error value as the first element of the engine's result.
 */
package com.renbevia.smartplus.meshmanagement

import android.graphics.Color
import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshBulbs.engine
import com.renbevia.smartplus.presentation.refactor_view.preset.PresetViewModel
import com.telink.ble.mesh.core.message.NotificationMessage
import com.telink.ble.mesh.core.message.config.NodePhaseStatusMessage
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The device jobs of MeshEngineManager.shared.mEngine against the stand-in's bulbs: provisioning,
 * rename, reset, moving, groups and their members, on/off, brightness, CTL, HSL, tracking,
 * component types, node phase, and the Checker rules those commands run through.
 */
@RunWith(RobolectricTestRunner::class)
class MeshEngineDeviceTest {
    /**
     * Every (command, value) pair the manager's observers report, in arrival order.
     */
    private val commands = mutableListOf<Pair<MeshCommand, Any?>>()

    /**
     * Each call registers under a new owner, so it adds an observer rather than replacing one.
     */
    private fun observeCommands() =
        MeshEngineManager.shared.observeEnginesChanged(MeshBulbs.owner(), cmdStateChangedHandler = { _, p -> commands += p })

    /**
     * Runs before any engine call in the test.
     */
    @Before
    fun engineOfThisStart() = MeshBulbs.engineOfThisStart()

    /**
     * Leaves the bulbs unprovisioned, so the next test's scan finds them again.
     */
    @After
    fun unprovision() = MeshBulbs.resetAll()

    @Test
    fun provisionsWithTheStatusSequenceObserversGet() {
        MeshBulbs.network()
        val uuids = MeshBulbs.scan("T-Bulb-CT", "T-Bulb-RGB")
        val observed = mutableListOf<Int>()
        // Registered after the scan, so it receives only the provisioning statuses that follow.
        MeshEngineManager.shared.observeEnginesChanged(MeshBulbs.owner(), provisionChangedHandler = { _, s -> observed += s })
        val states = mutableListOf<Int>()
        engine.provisionDevice("Living", uuids.getValue("T-Bulb-RGB"), "Strip") { _, s -> states += s }
        until { 7 in states }
        // Normal provisioning reports eight statuses ending in 7. The forced one below lacks the
        // 3.
        assertEquals(listOf(2, 3, 6, 6, 6, 4, 5, 7), states)
        states.clear()
        engine.forceProvisionDevice("Living", uuids.getValue("T-Bulb-CT"), "Lamp") { _, s -> states += s }
        until { 7 in states }
        assertEquals(listOf(2, 6, 6, 6, 4, 5, 7), states)
        // The manager's observer gets both sequences back to back, once the idle has delivered
        // them.
        AppFixture.idle(100)
        assertEquals(listOf(2, 3, 6, 6, 6, 4, 5, 7, 2, 6, 6, 6, 4, 5, 7), observed)
        assertEquals(listOf("Strip", "Lamp"), engine.allDevices)

        // A bulb already in the mesh is kicked out and provisioned again under the new name.
        states.clear()
        // Re-provisioning the bulb named "Lamp" under "Desk" leaves "Desk" in its place.
        engine.forceProvisionDevice("Living", uuids.getValue("T-Bulb-CT"), "Desk") { _, s -> states += s }
        until { 7 in states }
        assertEquals(listOf("Strip", "Desk"), engine.allDevices)
        // An unknown room or a taken name fails at once.
        states.clear()
        // The unknown room gets a single status, 0, in its callback. The taken name "Strip" is
        // refused through the return value.
        engine.provisionDevice("Attic", uuids.getValue("T-Bulb-CT"), "Lamp") { _, s -> states += s }
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.provisionDevice("Living", uuids.getValue("T-Bulb-CT"), "Strip").first)
        assertEquals(listOf(0), states)
    }

    @Test
    fun renamedDeviceAndRoomKeepTheirNamesWhenTheNetworkIsOpenedAgain() {
        MeshBulbs.mesh("T-Bulb-CT")
        val statuses = mutableListOf<Int>()
        engine.renameCom("T-Bulb-CT", "Desk") { _, s -> statuses += s }
        engine.renameCom("Living", "Lounge") { _, s -> statuses += s }
        // "Lounge" is now a group's name, so renaming the device to it is refused.
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.renameCom("Desk", "Lounge").first)
        assertEquals(listOf(0, 0), statuses)
        var network = ""
        // Reads the current network's name so it can be opened again.
        engine.currentNetwork { _, name -> network = name }
        // Reopened with an empty provisioner name, the network still lists the new device and
        // group names.
        engine.openNetwork("", network)
        assertEquals(listOf("Desk"), engine.allDevices)
        assertEquals(listOf("Desk"), engine.getGroupComponent("Lounge"))
    }

    @Test
    fun resetDeviceLeavesTheMeshAndIsFoundUnprovisioned() {
        MeshBulbs.mesh("T-Bulb-CT")
        var status = -1
        engine.resetDevice("T-Bulb-CT") { _, s -> status = s }
        until { status != -1 }
        assertEquals(0, status)
        assertEquals(emptyList<String>(), engine.allDevices)
        // After the reset the bulb advertises again as unprovisioned under its own name.
        assertTrue("T-Bulb-CT" in MeshBulbs.scan("T-Bulb-CT"))
    }

    @Test
    fun groupsListMembersAndMoveAndDeleteTakeTheirDevices() {
        MeshBulbs.mesh("T-Bulb-CT", "T-Bulb-RGB")
        engine.createGroup("Kitchen")
        // allGroups lists the rooms in creation order. It leaves out the master group that
        // network() also created.
        assertEquals(listOf("Living", "Kitchen"), engine.allGroups)
        var status = -1
        // Moves CT from Living to Kitchen; each group then lists only its own bulb.
        engine.moveComponentToGroup("T-Bulb-CT", "Living", "Kitchen") { _, s -> status = s }
        until { status != -1 }
        assertEquals(0, status)
        assertEquals(listOf("T-Bulb-RGB"), engine.getGroupComponent("Living"))
        assertEquals(listOf("T-Bulb-CT"), engine.getGroupComponent("Kitchen"))

        status = -1
        // Deleting Kitchen takes CT with it, so only RGB remains among the devices.
        engine.deleteGroup("Kitchen") { _, s -> status = s }
        until { status != -1 }
        assertEquals(0, status)
        assertEquals(listOf("Living"), engine.allGroups)
        assertEquals(listOf("T-Bulb-RGB"), engine.allDevices)
    }

    @Test
    fun switchesDevicesAndRoomsWithCallbacksAndObservers() {
        MeshBulbs.mesh("T-Bulb-CT", "T-Bulb-RGB")
        observeCommands()
        val got = mutableListOf<String>()
        engine.setOnOff("T-Bulb-CT", false) { _, s, name, v -> got += "$s $name $v" }
        until { got.size == 1 }
        engine.getOnOff("T-Bulb-CT") { _, s, name, v -> got += "$s $name $v" }
        until { got.size == 2 }
        engine.getOnOff("T-Bulb-RGB") { _, s, name, v -> got += "$s $name $v" }
        until { got.size == 3 }
        // The room call fires its callback twice, both times under the room's name, hence the wait
        // for five entries.
        engine.setOnOff("Living", false) { _, s, name, v -> got += "$s $name $v" }
        until { got.size == 5 }
        assertEquals(listOf("0 T-Bulb-CT 0", "0 T-Bulb-CT 0", "0 T-Bulb-RGB 1", "0 Living 0", "0 Living 0"), got)
        AppFixture.idle(100)
        // The observers see the same five results, with the gets reported as ON_OFF_GET.
        assertEquals(listOf(MeshCommand.ON_OFF to 0, MeshCommand.ON_OFF_GET to 0, MeshCommand.ON_OFF_GET to 1,
            MeshCommand.ON_OFF to 0, MeshCommand.ON_OFF to 0), commands)
    }

    @Test
    fun brightnessIsScaledToTheServersRangeAndReadBack() {
        // The server config is loaded before the mesh is built, so brightness is scaled by its
        // range.
        MeshBulbs.serverConfig()
        MeshBulbs.mesh("T-Bulb-CT")
        observeCommands()
        val got = mutableListOf<List<Int>>()
        // Callback fields kept: status, target and present.
        engine.setBrightness("T-Bulb-CT", 25) { _, s, _, t, p, _ -> got += listOf(s, t, p) }
        until { got.size == 1 }
        engine.getBrightness("T-Bulb-CT") { _, s, _, t, p, _ -> got += listOf(s, t, p) }
        until { got.size == 2 }
        // the bulb is set to 50 of the server's 0..100, and read back as 25 of the app's 0..50
        assertEquals(listOf(listOf(0, 50, 50), listOf(0, 50, 25)), got)
        AppFixture.idle(100)
        // One report each for the set and the get.
        assertEquals(listOf(MeshCommand.BRIGHTNESS, MeshCommand.BRIGHTNESS_GET), commands.map { it.first })
    }

    @Test
    fun colourTemperatureAndColourAreSetAndReadBack() {
        MeshBulbs.serverConfig()
        MeshBulbs.mesh("T-Bulb-CT", "T-Bulb-RGB")
        observeCommands()
        val got = mutableListOf<List<Int>>()
        // CTL lightness 40 at 3000 K reads back unchanged, and so do HSL 120, 80 and 30.
        engine.setCTL("T-Bulb-CT", 40, 3000) { _, s, _, _, _, _, _, _ -> got += listOf(s) }
        until { got.size == 1 }
        engine.getCTL("T-Bulb-CT") { _, s, _, pl, pt, _, _, _ -> got += listOf(s, pl, pt) }
        until { got.size == 2 }
        engine.setHSL("T-Bulb-RGB", 120, 80, 30) { _, s, _, _, _, _ -> got += listOf(s) }
        until { got.size == 3 }
        engine.getHSL("T-Bulb-RGB") { _, s, _, h, sat, l -> got += listOf(s, h, sat, l) }
        until { got.size == 4 }
        assertEquals(listOf(listOf(0), listOf(0, 40, 3000), listOf(0), listOf(0, 120, 80, 30)), got)
        AppFixture.idle(100)
        // Observers see the set and get of each, in call order.
        assertEquals(listOf(MeshCommand.CTL, MeshCommand.CTL_GET, MeshCommand.HSL, MeshCommand.HSL_GET), commands.map { it.first })
    }

    @Test
    fun trackingAcknowledgesAtOnceAndThinsOutCommands() {
        MeshBulbs.mesh("T-Bulb-CT")
        observeCommands()
        // While tracking, setBrightness answers through its callback before returning, with target
        // 20.
        engine.startTracking()
        val got = mutableListOf<List<Int>>()
        engine.setBrightness("T-Bulb-CT", 20) { _, s, _, t, _, _ -> got += listOf(s, t) }
        assertEquals(listOf(listOf(0, 20)), got)
        // A second set during tracking is refused with ENGINE_ERR_INVALID_STATE and its callback
        // is not called.
        assertEquals(MeshState.ENGINE_ERR_INVALID_STATE.value, engine.setBrightness("T-Bulb-CT", 21) { _, s, _, t, _, _ -> got += listOf(s, t) }.first)
        engine.stopTracking()
        // After stopTracking the same call goes through again.
        assertEquals(0, engine.setBrightness("T-Bulb-CT", 22).first)
        AppFixture.idle(100)
        // Brightness reports are filtered out. Only the start and stop of tracking remain, with
        // values true and false.
        assertEquals(listOf(MeshCommand.START_TRACKING to true, MeshCommand.STOP_TRACKING to false),
            commands.filter { it.first != MeshCommand.BRIGHTNESS })
    }

    @Test
    fun componentTypesFollowTheBulbsModels() {
        MeshBulbs.mesh("T-Bulb-CT", "T-Bulb-RGB")
        // Both bulbs report the same three base types plus one of their own: CTL for the CT bulb,
        // HSL for the RGB bulb.
        val common = listOf(DEVICE_TYPE_GENERIC_ON_OFF_SERVER, DEVICE_TYPE_GENERIC_LEVEL_SERVER, DEVICE_TYPE_LIGHT_DIMMABLE)
        assertEquals(common + DEVICE_TYPE_LIGHT_CTL, engine.getComponentType("T-Bulb-CT"))
        assertEquals(common + DEVICE_TYPE_LIGHT_HSL, engine.getComponentType("T-Bulb-RGB"))
    }

    @Test
    fun nodePhaseIsReadOnceOrTimesOut() {
        MeshBulbs.mesh("T-Bulb-CT")
        val phases = mutableListOf<Int?>()
        // getNodePhase suspends, so it runs in engine.job, with 5 as its timeout argument.
        engine.job.launch { phases += engine.getNodePhase("T-Bulb-CT", 5) }
        until { phases.isNotEmpty() }
        assertEquals(listOf<Int?>(0), phases)
        // The callback slot is cleared once the phase has been answered.
        assertNull((engine as TLMeshEngine).nodePhaseCallBack)
        engine.disconnectNetwork()
        // With the network disconnected, no answer comes, and after the timeout of 1 the phase is
        // null.
        engine.job.launch { phases += engine.getNodePhase("T-Bulb-CT", 1) }
        until { phases.size == 2 }
        assertEquals(listOf<Int?>(0, null), phases)
        // a node answering with a failed status gives no phase at once, not at the timeout
        engine.job.launch { phases += engine.getNodePhase("T-Bulb-CT", 60) }
        AppFixture.idle(100)
        // Builds a node-phase status message from the bulb's mesh address and feeds it into
        // MeshCore as if the bulb had sent it.
        val failed = NotificationMessage(MeshDeviceManager.getDeviceByName("T-Bulb-CT")!!.meshAddress, NodePhaseStatusMessage(2, 0))
        MeshCore.getInstance().onStatusNotificationEvent(StatusNotificationEvent(this, "", failed))
        // Must finish within 3000 ms, well before the timeout of 60.
        assertTrue(until(3000) { phases.size == 3 })
        assertNull(phases[2])
    }

    /** What NodeViewModel, YonomiMeshCommandHandler2 and the routines send passes; the checks run in order. */
    @Test
    fun checkerAdmitsWhatTheCallersSendAndRefusesTheRest() {
        MeshBulbs.mesh("T-Bulb-CT", "T-Bulb-RGB")
        // Brightness 1 to 100, kelvin 2200 to 7000 and hue 0 to 360 all pass. 101, 0 K and hue -1
        // are refused.
        for (level in listOf(1, 50, 100)) assertEquals(0, engine.setBrightness("T-Bulb-CT", level).first)
        for (kelvin in listOf(2200, 2700, 6500, 7000)) assertEquals(0, engine.setCTL("T-Bulb-CT", 50, kelvin).first)
        for (hue in listOf(0, 359, 360)) assertEquals(0, engine.setHSL("T-Bulb-RGB", hue, 100, 1).first)
        val invalid = MeshState.ENGINE_ERR_INVALID_ARGS.value
        assertEquals(invalid, engine.setBrightness("T-Bulb-CT", 101).first)
        assertEquals(invalid, engine.setCTL("T-Bulb-CT", 50, 0).first)
        assertEquals(invalid, engine.setHSL("T-Bulb-RGB", -1, 100, 50).first)

        var failed = -1
        // An unknown target returns ENGINE_ERR_NOT_FOUND and also calls back with status 1.
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND.value, engine.setOnOff("Nowhere", true) { _, s, _, _ -> failed = s }.first)
        assertEquals(1, failed)
        engine.disconnectNetwork()
        until { !engine.isNetworkConnected }
        // The same unknown name is now refused as not connected, so the connection check runs
        // before the name lookup.
        assertEquals(MeshState.ENGINE_ERR_NOT_CONNECTED.value, engine.setOnOff("Nowhere", true).first)
    }

    @Test
    fun routineColourTaskSetsTheHueOfItsColour() {
        MeshBulbs.mesh("T-Bulb-RGB")
        // The colour is HSV hue 120 at full saturation and value, alongside lightness 40 and
        // saturation 70.
        val task = RoutineTaskBean("T-Bulb-RGB", deviceType = DeviceType.DEVICE_TYPE_HSL, lightness = 40,
            color = Color.HSVToColor(floatArrayOf(120f, 1f, 1f)), saturation = 70)
        // performRoutine is not waited on, so the test idles 500 ms before reading the bulb.
        PresetViewModel(AppFixture.app).performRoutine(RoutineBean(routineName = "Green", tasks = mutableListOf(task)))
        AppFixture.idle(500)
        var hue = -1
        engine.getHSL("T-Bulb-RGB") { _, _, _, h, _, _ -> hue = h }
        until { hue != -1 }
        // The bulb's hue comes from the task's colour: 120.
        assertEquals(120, hue)
    }
}
