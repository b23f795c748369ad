/*
 * Queues voice-assistant commands through the cloud SDK for bulbs the app provisioned, then checks
 * that the app acts on them in the mesh and marks each one completed with the expected result.
 * bulbs opens Home, scans, provisions each named bulb into its room or the all-devices group,
 * creates it in the cloud as the add-device screen does, and returns its mesh name and cloud id.
 * send queues a command without waiting, answer polls until it leaves PENDING, and batch wraps
 * several entries into one batch_command. The read helpers query bulbs back through the engine's
 * callbacks, and @After resets whatever this test provisioned.
 */
package com.renbevia.smartplus.cloud

import co.yonomi.thincloud.tcsdk.cloud.Cloud
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshProvisionState
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceViewModel
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Utility
import localserver.LocalFileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/**
 * Voice-assistant commands queued in the cloud stand-in reach the handler the app gave the SDK at
 * its start, drive the provisioned bulbs and are answered. The engine reads lightness back on the
 * app's 0..50 scale (50 is full).
 */
@RunWith(RobolectricTestRunner::class)
class YonomiMeshCommandHandler2Test {
    private val engine get() = MeshEngineManager.shared.mEngine
    /**
     * Names provisioned in the current test; resetBulbs walks this list.
     */
    private val provisioned = mutableListOf<String>()

    /** A provisioned bulb's mesh name and its cloud device id. */
    class Bulb(val name: String, val id: String)

    /**
     * Home after the first sign-in of [user], then [bulbs] in range ("Room/bulb", or a bulb in no
     * room) provisioned under names of their own and created in the cloud as the add-device
     * screen does.
     */
    private fun bulbs(user: String, vararg bulbs: String): List<Bulb> {
        // The local file server is started before Home opens.
        LocalFileServer.start()
        AppFixture.home("$user@example.com")
        val found = mutableMapOf<String, UUID>()
        engine.startScanMeshDevice { _, _, name, uuid -> found[name] = uuid }
        // Bulbs advertise under the part after '/', so the scan waits for those names.
        check(AppFixture.until { found.keys.containsAll(bulbs.map { it.substringAfter('/') }) }) { "scan found $found" }
        engine.stopScanMeshDevice(false)
        return bulbs.map { bulb ->
            val name = "${bulb.substringAfter('/')}-$user"
            // With no '/' substringBefore returns the default, so "CY-Bulb-W" goes into
            // SYLVANIA_ALL_DEVICE_GROUP, while "Living/T-Bulb-CT" goes into Living.
            val room = bulb.substringBefore('/', "SYLVANIA_ALL_DEVICE_GROUP")
            // The group is created before provisioning into it, even when an earlier bulb of the
            // list named the same room.
            engine.createGroup(room)
            var done = false
            // done latches: once a status equals the success value, later statuses cannot set it
            // back to false.
            engine.provisionDevice(room, found.getValue(bulb.substringAfter('/')), name) { _, status ->
                done = done || status == MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value
            }
            check(AppFixture.until { done }) { "$name not provisioned" }
            provisioned += name
            // Creates the cloud device the way the add-device screen does. The id only appears
            // once its answer is handled, hence the wait.
            AddDeviceViewModel(AppFixture.app).onCreateDevice(name, name)
            check(AppFixture.until { Utility.getDeviceIDFromName(name).isNotEmpty() })
            Bulb(name, Utility.getDeviceIDFromName(name))
        }
    }

    /** The bulbs leave the mesh again, so that the next test of this process finds them in range. */
    @After
    fun resetBulbs() = provisioned.forEach { bulb ->
        var done = false
        // until's result is ignored here, so a bulb that never confirms the reset does not fail
        // the cleanup.
        engine.resetDevice(bulb) { _, _ -> done = true }
        AppFixture.until { done }
    }

    /** Queues [name] for [bulb] as a voice assistant does, with no wait; gives the command's id. */
    private fun send(bulb: Bulb, name: String, request: String) =
        Cloud.get().sendCommand(bulb.id, name, JsonParser.parseString(request).asJsonObject)

    /** Waits for the answer to the command [id] and lets the app act on it; gives the answer. */
    private fun answer(id: String): JsonObject {
        // check fails with the command id if it stays PENDING for the whole wait.
        check(AppFixture.until { Cloud.get().command(id).get("state").asString != "PENDING" }) { "no answer to $id" }
        // A condition that is never true turns until into a plain 1000 ms wait, giving the app
        // time to finish acting after it has answered.
        AppFixture.until(1_000) { false }
        return Cloud.get().command(id).also { assertEquals("completed", it.get("state").asString) }
    }

    private fun command(bulb: Bulb, name: String, request: String) = answer(send(bulb, name, request))

    /**
     * The result is turned back into JSON text, so comparisons are against exact strings such as
     * {"power":false}.
     */
    private fun result(answer: JsonObject) = answer.getAsJsonObject("response").get("result").toString()

    /** A batch's entries as its answer lists them: each entry's id and state. */
    private fun entries(answer: JsonObject) = answer.getAsJsonObject("response").getAsJsonObject("result")
        .getAsJsonArray("commands").map { "${it.asJsonObject["commandId"].asString} ${it.asJsonObject["state"].asString}" }

    /** A batch_command whose entries are (bulb, command name, request data). */
    private fun batch(vararg entries: Triple<Bulb, String, String>) = command(entries[0].first, "batch_command",
        entries.mapIndexed { i, (bulb, name, data) ->
            """{"commandId":"$i","deviceId":"${bulb.id}","name":"$name","state":"PENDING","request":{"data":$data}}"""
        }.joinToString(",", """{"commands":[""", "]}"))

    /** What the engine reads back from a bulb. */
    private fun <T : Any> read(get: ((T) -> Unit) -> Unit): T {
        // The getter's callback stores the value, and check throws if it never arrives within
        // until's wait.
        var value: T? = null
        get { value = it }
        check(AppFixture.until { value != null })
        return value!!
    }

    /**
     * On/off reads back as 1 for on and 0 for off.
     */
    private fun onOff(bulb: Bulb) = read<Int> { done -> engine.getOnOff(bulb.name) { _, _, _, on -> done(on) } }
    private fun lightness(bulb: Bulb) = read<Int> { done -> engine.getBrightness(bulb.name) { _, _, _, _, present, _ -> done(present) } }
    private fun hsl(bulb: Bulb) = read<List<Int>> { done -> engine.getHSL(bulb.name) { _, _, _, h, s, l -> done(listOf(h, s, l)) } }

    @Test
    fun getStateAnswersThePowerAndTheNextCommandIsAnswered() {
        val (lamp) = bulbs("get", "Living/T-Bulb-CT")
        // The bulb is switched off directly on the engine, and get_state must report that state.
        engine.setOnOff(lamp.name, false)
        assertEquals("""{"power":false}""", result(command(lamp, "get_state", "{}")))
        // The command after a get_state is still answered and carried out.
        command(lamp, "update_state", """{"power":true}""")
        assertEquals(1, onOff(lamp))
    }

    @Test
    fun getStatesArrivingTogetherAreEachAnsweredWithTheirBulbsPower() {
        val (ct, cy) = bulbs("gets", "T-Bulb-CT", "CY-Bulb-W")
        engine.setOnOff(ct.name, false)
        // Both commands are queued before either is answered. CT was switched off and CY stays as
        // provisioned, so each answer must carry its own bulb's power.
        val ids = listOf(ct, cy).map { send(it, "get_state", "{}") }
        assertEquals(listOf("""{"power":false}""", """{"power":true}"""), ids.map { result(answer(it)) })
    }

    @Test
    fun updateStateSwitchesOffAndOn() {
        val (lamp) = bulbs("power", "Living/T-Bulb-CT")
        assertEquals("""{"power":false}""", result(command(lamp, "update_state", """{"power":false}""")))
        assertEquals(0, onOff(lamp))
        command(lamp, "update_state", """{"power":true}""")
        assertEquals(1, onOff(lamp))
    }

    @Test
    fun updateStateSetsTheColourAndALoneHueKeepsTheRest() {
        val (lamp) = bulbs("colour", "Living/T-Bulb-RGB")
        command(lamp, "update_state", """{"hue":120,"saturation":80,"brightness":60}""")
        // Brightness 60 reads back as lightness 30.
        assertEquals(listOf(120, 80, 30), hsl(lamp))
        // Only hue changes; saturation 80 and lightness 30 stay.
        command(lamp, "update_state", """{"hue":240}""")
        assertEquals(listOf(240, 80, 30), hsl(lamp))
    }

    @Test
    fun updateStateSetsTheBrightness() {
        val (lamp) = bulbs("bright", "Living/T-Bulb-CT")
        // The result echoes the command's brightness, the engine reads 20, and the local row
        // stores 40 on the command's scale.
        assertEquals("""{"brightness":40}""", result(command(lamp, "update_state", """{"brightness":40}""")))
        assertEquals(20, lightness(lamp))
        assertEquals(40, AppDatabase.getInstance().deviceDao.getDeviceInfo(lamp.id)[0].deviceBrightness)
    }

    @Test
    fun updateStateSetsTheTemperatureAtFullLightness() {
        val (lamp) = bulbs("temp", "Living/T-Bulb-CT")
        command(lamp, "update_state", """{"temperature":3000}""")
        // A temperature-only command sets CTL lightness to 50 along with 3000 K, and the local row
        // keeps the kelvin value.
        assertEquals(listOf(50, 3000), read<List<Int>> { done -> engine.getCTL(lamp.name) { _, _, _, l, t, _, _, _ -> done(listOf(l, t)) } })
        assertEquals(3000, AppDatabase.getInstance().deviceDao.getDeviceInfo(lamp.id)[0].deviceCct)
    }

    @Test
    fun deltaStateChangesTheStoredBrightnessByTheDelta() {
        val (lamp) = bulbs("delta", "Living/T-Bulb-CT")
        // A delta of -30 answers 70, so the stored brightness it started from was 100. 70 then
        // reads back as lightness 35.
        assertEquals("""{"brightness":70}""", result(command(lamp, "delta_state", """{"brightness":-30}""")))
        assertEquals(35, lightness(lamp))
    }

    @Test
    fun batchForAWholeRoomSwitchesTheRoom() {
        val (ct, rgb, cy) = bulbs("room", "Living/T-Bulb-CT", "Living/T-Bulb-RGB", "CY-Bulb-W")
        val off = """{"power":false}"""
        // Both Living bulbs switch off, and CY, in no room, keeps its power.
        val answer = batch(Triple(ct, "update_state", off), Triple(rgb, "update_state", off))
        assertEquals(listOf(0, 0, 1), listOf(ct, rgb, cy).map { onOff(it) })
        assertEquals(listOf("0 completed", "1 completed"), entries(answer))
    }

    @Test
    fun batchForABulbInARoomAndOneInNoRoomSwitchesBoth() {
        val (ct, rgb, cy) = bulbs("mixed", "Living/T-Bulb-CT", "Living/T-Bulb-RGB", "CY-Bulb-W")
        val off = """{"power":false}"""
        val answer = batch(Triple(ct, "update_state", off), Triple(cy, "update_state", off))
        // Only CT and CY switch off. RGB, in Living with CT, stays on, so naming one bulb of a
        // room does not switch the whole room.
        assertEquals(listOf(0, 1, 0), listOf(ct, rgb, cy).map { onOff(it) })
        assertEquals(listOf("0 completed", "1 completed"), entries(answer))
    }

    /** A batch's lone hue keeps the bulb's saturation and lightness, for a whole room and for a bulb in no room. */
    @Test
    fun batchWithALoneHueForARoomKeepsTheRest() {
        val (rgb) = bulbs("roomhue", "Living/T-Bulb-RGB", "CY-Bulb-W")
        // Sets a known colour first, so a changed saturation or lightness would show.
        engine.setHSL(rgb.name, 120, 80, 30)
        batch(Triple(rgb, "update_state", """{"hue":240}"""))
        assertEquals(listOf(240, 80, 30), hsl(rgb))
    }

    @Test
    fun batchWithALoneHueForABulbInNoRoomKeepsTheRest() {
        val (rgb) = bulbs("hue", "T-Bulb-RGB", "CY-Bulb-W")
        engine.setHSL(rgb.name, 120, 80, 30)
        batch(Triple(rgb, "update_state", """{"hue":240}"""))
        assertEquals(listOf(240, 80, 30), hsl(rgb))
    }

    @Test
    fun batchForEveryBulbSwitchesThemAllThroughTheMasterGroup() {
        // Three bulbs in two rooms, all inside the all-devices group.
        val lamps = bulbs("all", "Living/T-Bulb-CT", "Living/T-Bulb-RGB", "Hall/CY-Bulb-W")
        fun power(on: Boolean) = batch(*lamps.map { Triple(it, "update_state", """{"power":$on}""") }.toTypedArray())
        // Every entry is answered completed, in the order sent.
        assertEquals(listOf("0 completed", "1 completed", "2 completed"), entries(power(false)))
        assertEquals(listOf(0, 0, 0), lamps.map { onOff(it) })
        power(true)
        assertEquals(listOf(1, 1, 1), lamps.map { onOff(it) })
    }

    @Test
    fun batchForSingleDevicesGivesEachItsOwnCommand() {
        // Brightness 30 and 80 read back as 15 and 40, each bulb with its own value.
        val (ct, rgb) = bulbs("single", "T-Bulb-CT", "T-Bulb-RGB", "CY-Bulb-W")
        val answer = batch(Triple(ct, "update_state", """{"brightness":30}"""), Triple(rgb, "update_state", """{"brightness":80}"""))
        assertEquals(listOf(15, 40), listOf(ct, rgb).map { lightness(it) })
        assertEquals(listOf("0 completed", "1 completed"), entries(answer))
    }

    @Test
    fun singleCommandsArrivingTogetherForWholeRoomsGoToTheRooms() {
        val (ct, rgb, cy) = bulbs("rooms", "Living/T-Bulb-CT", "Hall/T-Bulb-RGB", "CY-Bulb-W")
        // Two separate commands, for bulbs in two different rooms, queued together.
        val ids = listOf(ct, rgb).map { send(it, "update_state", """{"power":false}""") }
        assertEquals(listOf("""{"power":false}""", """{"power":false}"""), ids.map { result(answer(it)) })
        assertEquals(listOf(0, 0, 1), listOf(ct, rgb, cy).map { onOff(it) })
        // the next ones are sent as promptly: both rooms within 300 ms of their answers
        val again = listOf(ct, rgb).map { send(it, "update_state", """{"power":true}""") }
        // Waits only until both are answered, then allows 300 ms before reading the bulbs.
        check(AppFixture.until { again.all { Cloud.get().command(it).get("state").asString != "PENDING" } })
        AppFixture.idle(300)
        assertEquals(listOf(1, 1, 1), listOf(ct, rgb, cy).map { onOff(it) })
    }
}
