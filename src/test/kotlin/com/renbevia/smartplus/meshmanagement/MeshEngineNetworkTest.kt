/*
 * Drives the network life cycle of the shared mesh engine under Robolectric: creating, opening,
 * listing and deleting networks, connecting and closing, exporting and importing the network file,
 * creating groups, and switching engines by the stored SDK type. Each call returns a pair whose
 * first value is the status code, 0 on success, and most also take a callback. Results written by
 * a callback are checked right after the call, so those tests count on the callback having run by
 * then. Connection changes are not checked that way; they are polled with AppFixture.until.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.preference.PreferenceManager
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.google.gson.JsonParser
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.meshmanagement.MeshBulbs.engine
import com.renbevia.smartplus.utils.TestConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The network jobs of MeshEngineManager.shared.mEngine, as Welcome, Home and MeshRepair call them. */
@RunWith(RobolectricTestRunner::class)
class MeshEngineNetworkTest {
    /**
     * Every test begins by calling MeshBulbs.engineOfThisStart, and reaches the engine through the
     * imported MeshBulbs.engine.
     */
    @Before
    fun engineOfThisStart() = MeshBulbs.engineOfThisStart()

    @Test
    fun createsOpensListsAndDeletesNetworks() {
        // Gathers the callback statuses of both createNetwork and openNetwork, which are checked
        // together further down.
        val statuses = mutableListOf<Int>()
        engine.createNetwork("Prov-A", "Net-A") { _, s -> statuses += s }
        var all = listOf<String>()
        // The list is read as soon as the call returns, so this relies on getAllNetworks reporting
        // before it returns.
        engine.getAllNetworks { _, list -> all = list }
        assertTrue("Net-A" in all)
        engine.openNetwork("Prov-A", "Net-A") { _, s -> statuses += s }
        var current = ""
        engine.currentNetwork { _, name -> current = name }
        assertEquals("Net-A", current)
        assertEquals(listOf(0, 0), statuses)

        // A name of a single space is refused. The status is read from the returned pair, so no
        // callback is needed.
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.createNetwork("Prov-B", " ").first)
        // The provisioner exists, but a network that was never created cannot be opened.
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND.value, engine.openNetwork("Prov-A", "Net-Z").first)

        // a network not open goes with its file
        engine.createNetwork("Prov-A", "Net-B")
        // The config file path comes from MeshConfigFileDaoHelper for the network name and is
        // resolved under the app's filesDir.
        val fileB = File(MeshCore.getInstance().context.filesDir, MeshConfigFileDaoHelper.getMeshConfigFilePath("Net-B"))
        assertTrue(fileB.exists())
        assertEquals(0, engine.deleteNetwork("Prov-A", "Net-B").first)
        assertFalse(fileB.exists())

        // Net-A is the open network, so deleting it also drops it from the list and leaves
        // currentNetwork reporting an empty name.
        assertEquals(0, engine.deleteNetwork("Prov-A", "Net-A").first)
        engine.getAllNetworks { _, list -> all = list }
        assertFalse("Net-A" in all)
        engine.currentNetwork { _, name -> current = name }
        assertEquals("", current)
    }

    @Test
    fun connectsDisconnectsAndClosesWithNetworkObserversTold() {
        MeshBulbs.mesh("T-Bulb-CT")
        val seen = mutableListOf<Pair<String, Int>>()
        // The observer records each operation name with the status it reported, in order of
        // arrival.
        MeshEngineManager.shared.observeEnginesChanged(MeshBulbs.owner(), networkChangedHandler = { op, s -> seen += op to s })

        engine.disconnectNetwork()
        // Disconnecting is not finished when the call returns, so the state is polled until it
        // changes.
        assertTrue(until { !engine.isNetworkConnected })
        var connect = listOf<Int>()
        assertEquals(0, engine.connectNetwork { _, s -> connect = connect + s }.first)
        assertTrue(until { engine.isNetworkConnected })
        engine.closeNetwork()
        assertTrue(until { !engine.isNetworkConnected })
        // Gives the observer time to receive the statuses that come in after closeNetwork, before
        // the list is compared.
        AppFixture.idle(100)

        assertEquals(listOf(MeshState.CONNECTING.value), connect)
        // Disconnect reports 0 then 30, connect reports 32 then 31, and close reports 0 and then a
        // further disconnect with 30. The connect callback itself saw only CONNECTING.
        assertEquals(listOf("disconnectNetwork" to 0, "disconnectNetwork" to 30, "connectNetwork" to 32,
            "connectNetwork" to 31, "closeNetwork" to 0, "disconnectNetwork" to 30), seen)
        // After the close, the state flow is left at CONNECT_ERROR, not at a disconnected value.
        assertEquals(MeshState.CONNECT_ERROR, engine._meshStateFlow.value)
    }

    @Test
    fun exportedNetworkFileIsImportedBack() {
        // The file is exported while the only room is Kitchen. The network is then replaced by one
        // holding Hall, so importing must restore Kitchen and drop Hall.
        MeshBulbs.network(room = "Kitchen")
        var exported = ""
        engine.exportNetworkFile { _, content -> exported = content }
        MeshBulbs.network(room = "Hall")
        var status = -1
        engine.importNetworkFile(exported) { _, s -> status = s }
        assertEquals(0, status)
        assertEquals(listOf("Kitchen"), engine.allGroups)

        // An IV index of 0x2B or more marks the imported network crashed; unreadable content fails.
        val worn = JsonParser.parseString(exported).asJsonObject.apply { addProperty("ivIndex", "0000002B") }
        engine.importNetworkFile(worn.toString())
        assertEquals(MeshEngine.NetworkInfoHealthy.CRASHED, engine.mCurrentNetworkHealthy)
        // Puts the health back to HEALTHY, so the state the crashed import left does not carry
        // into the next import.
        engine.mCurrentNetworkHealthy = MeshEngine.NetworkInfoHealthy.HEALTHY
        // A lone brace is not valid JSON, and the import reports a network database error.
        engine.importNetworkFile("{") { _, s -> status = s }
        assertEquals(MeshState.ENGINE_ERR_NETWORK_DB.value, status)
    }

    @Test
    fun groupsNeedTheMasterGroupAndFreeNames() {
        AppFixture.phoneReady()
        engine.createNetwork("Prov-G", "Net-G")
        engine.openNetwork("Prov-G", "Net-G")
        // Before the master group exists, no other group can be created.
        assertEquals(MeshState.ENGINE_ERR_NOT_FOUND.value, engine.createGroup("Kitchen").first)
        engine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        var status = -1
        engine.createGroup("Kitchen") { _, s -> status = s }
        assertEquals(0, status)
        // A second group with a name already in use is refused with invalid args.
        assertEquals(MeshState.ENGINE_ERR_INVALID_ARGS.value, engine.createGroup("Kitchen").first)
        assertEquals(listOf("Kitchen"), engine.allGroups)
        // allGroups leaves the master group out. allGroupsIncludeMaster lists it first, then the
        // rest in creation order.
        assertEquals(listOf("SYLVANIA_ALL_DEVICE_GROUP", "Kitchen"), engine.allGroupsIncludeMaster)
    }

    @Test
    fun engineFollowsTheStoredSdkTypeAndKeepsNamesAndObservers() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(AppFixture.app)
        // Holds the current engine instance so the test can later check that the same object comes
        // back.
        val telink = engine
        val seen = mutableListOf<String>()
        MeshEngineManager.shared.observeEnginesChanged(MeshBulbs.owner(), networkChangedHandler = { op, _ -> seen += op })

        // commit writes synchronously, so the stored category is in place before autoEngineSwitch
        // reads it.
        prefs.edit().putInt(TestConstants.meshSdkType, MeshEngineManager.EngineCategory.CypressMeshEngineCate.value).commit()
        MeshEngineManager.shared.autoEngineSwitch()
        assertTrue(engine is CypressEngine)
        // The new engine takes over the network name of the one it replaced.
        assertEquals(telink.mNetworkName, engine.mNetworkName)
        // On the Cypress engine in this state, setOnOff is refused with invalid state.
        assertEquals(MeshState.ENGINE_ERR_INVALID_STATE.value, engine.setOnOff("Lamp", true).first)

        prefs.edit().remove(TestConstants.meshSdkType).commit()
        MeshEngineManager.shared.autoEngineSwitch()
        // With no SDK type stored, the switch returns the very same engine object, not a new one.
        assertSame(telink, engine)
        MeshBulbs.network()
        engine.closeNetwork()
        AppFixture.idle(100)
        // The observer registered before both switches hears closeNetwork exactly once, so
        // switching neither drops it nor adds it twice.
        assertEquals(1, seen.count { it == "closeNetwork" })
    }
}
