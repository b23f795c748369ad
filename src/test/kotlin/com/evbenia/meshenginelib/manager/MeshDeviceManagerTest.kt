/*
 * Checks how MeshDeviceManager provisions bulbs on the simulated mesh that MeshBench starts fresh
 * before each test and stops after it. Each test makes a group through MeshGroupManager and takes
 * a scanned UUID from MeshBench.scan(). It then calls provisionDeviceToGroup with a callback that
 * records every ProvisionState, and lets the bench work with MeshBench.run() before asserting. The
 * recorded states, the stored node, the group subscription and the next free address are what the
 * assertions read. The tests also cover pausing and resuming, calls that cannot start, a second
 * call refused while one runs, and how unicast and group addresses are handed out.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.MeshBench
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.manager.MeshDeviceManager.ProvisionState
import com.telink.ble.mesh.core.ble.GattRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Provisioning through MeshDeviceManager as the app's ProvisionDeviceLambda and AddDeviceActivity drive it. */
@RunWith(RobolectricTestRunner::class)
class MeshDeviceManagerTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    @Test
    fun provisionsBulbIntoGroup() {
        // The !! is there because createGroup answers null for a name already taken. The group's
        // address is compared with the node's subscription list below.
        val living = MeshGroupManager.createGroup("Living")!!
        // getValue throws when the scan did not find that name, so a missing bulb fails the test
        // here rather than later.
        val uuid = MeshBench.scan().getValue("T-Bulb-CT")
        val states = mutableListOf<ProvisionState>()
        MeshDeviceManager.provisionDeviceToGroup("Living", uuid.toString(), "Lamp") { state, _ -> states += state }
        MeshBench.run()

        // The whole list must match in order, so any extra state, such as a failure, or any
        // missing step fails the assertion.
        assertEquals(listOf(ProvisionState.PROVISION_START, ProvisionState.PROVISION_SUCCESS, ProvisionState.BIND_START,
            ProvisionState.ADD_GROUP_START, ProvisionState.ADD_GROUP_SUCCESS), states)
        val node = MeshDeviceManager.getDeviceByName("Lamp")!!
        // The node holds exactly one subscription, the group it was provisioned into.
        assertEquals(listOf(living.address), node.subList)
        assertEquals(2, node.elementCnt)
        assertNotNull(node.compositionData)
    }

    @Test
    fun pausedProvisioningReadsVersionAndGoesOnWhenResumed() {
        MeshGroupManager.createGroup("Living")
        val uuid = MeshBench.scan().getValue("T-Bulb-RGB")
        val states = mutableListOf<ProvisionState>()
        MeshDeviceManager.provisionDeviceToGroup("Living", uuid.toString(), "Strip") { state, _ ->
            states += state
            // Pausing from inside the callback at PROVISION_START holds the provisioning, so the
            // run ends with PROVISION_PAUSED as the last state.
            if (state == ProvisionState.PROVISION_START) MeshDeviceManager.requirePauseProvision()
        }
        MeshBench.run()
        assertEquals(ProvisionState.PROVISION_PAUSED, states.last())

        var version = ""
        // While provisioning is paused, a GATT read returns the version as bytes. The trim removes
        // characters below a space at both ends, such as a trailing NUL, before the comparison.
        MeshDeviceManager.readVersionCode(object : GattRequest.Callback {
            override fun success(request: GattRequest, obj: Any) {
                version = String(obj as ByteArray).trim { it < ' ' }
            }

            override fun error(request: GattRequest, errorMsg: String) {}
            override fun timeout(request: GattRequest) = false
        })
        MeshBench.run()
        assertEquals("35.01.02", version)
        // Resuming carries the same call on to its end, reported to the callback given at the
        // start.
        MeshDeviceManager.resumeProvision()
        MeshBench.run()
        assertEquals(ProvisionState.ADD_GROUP_SUCCESS, states.last())
    }

    @Test
    fun provisioningThatCannotStartIsReported() {
        MeshGroupManager.createGroup("Living")
        val uuid = MeshBench.scan().getValue("T-Bulb-CT")
        val states = mutableListOf<ProvisionState>()
        // "unknown" matches no scanned UUID, so this call reports DEVICE_NOT_FOUND.
        MeshDeviceManager.provisionDeviceToGroup("Living", "unknown", "Lamp") { state, _ -> states += state }
        // A provision index of -1 leaves no address to assign, so the second call reports
        // PROVISION_FAILED. Both states land in one list in call order.
        MeshCore.getInstance().getCurrentMeshInfo().provisionIndex = -1
        MeshDeviceManager.provisionDeviceToGroup("Living", uuid.toString(), "Lamp") { state, _ -> states += state }
        MeshBench.run()
        assertEquals(listOf(ProvisionState.DEVICE_NOT_FOUND, ProvisionState.PROVISION_FAILED), states)
    }

    /** A provisioning refused while another runs fails alone; the running one goes on to its own caller. */
    @Test
    fun provisioningWhileAnotherRunsLeavesThatOneBe() {
        MeshGroupManager.createGroup("Living")
        val found = MeshBench.scan()
        val lamp = mutableListOf<ProvisionState>()
        val strip = mutableListOf<ProvisionState>()
        MeshDeviceManager.provisionDeviceToGroup("Living", found.getValue("T-Bulb-CT").toString(), "Lamp") { state, _ -> lamp += state }
        // This call is made before run(), while the Lamp provisioning is still in progress, so it
        // is refused.
        MeshDeviceManager.provisionDeviceToGroup("Living", found.getValue("T-Bulb-RGB").toString(), "Strip") { state, _ -> strip += state }
        MeshBench.run()
        assertEquals(listOf(ProvisionState.PROVISION_FAILED), strip)
        assertEquals(ProvisionState.ADD_GROUP_SUCCESS, lamp.last())
        assertNotNull(MeshDeviceManager.getDeviceByName("Lamp"))
    }

    @Test
    fun unicastAndGroupAddressesAreAllocated() {
        val mesh = MeshCore.getInstance().getCurrentMeshInfo()
        // Each node takes as many unicast addresses as it has elements. The CT bulb has 2 elements
        // and takes 0x0002 and 0x0003, so the RGB bulb gets 0x0004. The next free index of 0x0005
        // shows that the RGB bulb has one element.
        assertEquals(0x0002, MeshBench.provision("T-Bulb-CT").meshAddress)
        assertEquals(0x0004, MeshBench.provision("T-Bulb-RGB").meshAddress)
        assertEquals(0x0005, mesh.provisionIndex)

        // "Living" is not created in this test, yet it exists after the provisions above and holds
        // the first group address, 0xC000.
        assertEquals(0xC000, MeshGroupManager.getGroupAddressByName("Living"))
        assertEquals(0xC001, MeshGroupManager.createGroup("Hall")!!.address)
        assertEquals(0xC002, MeshGroupManager.createGroup("Attic")!!.address)
        // Deleting Hall frees 0xC001, so Porch reuses that lowest free address rather than taking
        // 0xC003.
        MeshGroupManager.deleteGroup("Hall", null, null)
        assertEquals(0xC001, MeshGroupManager.createGroup("Porch")!!.address)
    }
}
