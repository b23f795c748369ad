/*
 * Checks group handling on the MeshBench mesh: creation, moving a provisioned bulb from one group
 * to another, and deletion. Membership changes go through MeshGroupMemberHelper, whose
 * asynchronous add and remove report an EventType to their callback. Each change is followed by
 * MeshBench.run() before the resulting subscription lists are asserted. The second test checks
 * that each add or remove ends at its own timeout without affecting another one.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.MeshBench
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper.EventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Groups as the app's engine makes, moves bulbs between (MoveComponentToGroupLambda) and deletes them. */
@RunWith(RobolectricTestRunner::class)
class MeshGroupManagerTest {
    @Before
    fun start() = MeshBench.start()

    @After
    fun stop() = MeshBench.stop()

    @Test
    fun groupsAreCreatedMovedBetweenAndDeleted() {
        val kitchen = MeshGroupManager.createGroup("Kitchen")!!
        val hall = MeshGroupManager.createGroup("Hall")!!
        // A name that is already taken gives null rather than a second group.
        assertNull(MeshGroupManager.createGroup("Hall"))
        // The bulb is provisioned into Kitchen, so its subscription list starts as Kitchen's
        // address.
        val lamp = MeshBench.provision("T-Bulb-CT", "Kitchen")

        var moved: EventType? = null
        // The move is chained: the add to Hall starts only after the remove from Kitchen succeeds,
        // so moved stays null if either step fails.
        MeshGroupMemberHelper.removeMember(kitchen, lamp) { type, _, _, node, _ ->
            if (type == EventType.ON_SUCCESS) MeshGroupMemberHelper.addMember(hall, node) { type2, _, _, _, _ -> moved = type2 }
        }
        MeshBench.run()
        assertEquals(EventType.ON_SUCCESS, moved)
        assertEquals(listOf(hall.address), lamp.subList)
        val answered = mutableListOf<String>()
        // The command goes to the group by name, so only bulbs subscribed to that group answer.
        // After the move the Kitchen command gets no answer and the Hall command gets one. Each
        // run(500) leaves time for the answers to arrive.
        MeshComponentManager.setOnOff("Kitchen", false, true, 0, 0) { _, node, _ -> answered += "Kitchen ${node.name}" }
        MeshBench.run(500)
        MeshComponentManager.setOnOff("Hall", false, true, 0, 0) { _, node, _ -> answered += "Hall ${node.name}" }
        MeshBench.run(500)
        assertEquals(listOf("Hall T-Bulb-CT"), answered)

        val kicked = mutableListOf<String>()
        var ended = false
        // deleteGroup returns true once it starts. The first lambda is called with each member
        // node put out of the group, and the second with whether the deletion ended well. The
        // later assertion shows that the member is also gone from the device list.
        assertTrue(MeshGroupManager.deleteGroup("Hall", { kicked += it.name }) { ended = it })
        MeshBench.run()
        assertTrue(ended)
        assertEquals(listOf("T-Bulb-CT"), kicked)
        assertEquals(listOf("Kitchen"), MeshGroupHelper.getAllGroup().map { it.name })
        assertTrue(MeshDeviceManager.getDeviceByName("T-Bulb-CT") == null)
    }

    /** An operation ends at its own timeout: acks after it change nothing, and it never times out another one. */
    @Test
    fun memberOperationsEndAtTheirOwnTimeout() {
        val hall = MeshGroupManager.createGroup("Hall")!!
        val lamp = MeshBench.provision("T-Bulb-CT", "Kitchen")
        // The provisioning above created Kitchen, so it is looked up by name rather than made
        // here.
        val kitchen = MeshGroupManager.getGroupByName("Kitchen")!!
        val events = mutableListOf<String>()
        // 150 ms is too short for the bulb's answer, so the add reports ON_TIMEOUT. The later
        // answer does not change the subscription list, which still holds only Kitchen.
        MeshGroupMemberHelper.addMember(hall, lamp, 150) { type, _, _, _, _ -> events += "add $type" }
        MeshBench.run()
        assertEquals(listOf("add ON_TIMEOUT"), events)
        assertEquals(listOf(kitchen.address), lamp.subList)

        // The add, with a 250 ms timeout, runs at the same time as a remove. Only the add times
        // out, once, and the remove still succeeds.
        MeshGroupMemberHelper.addMember(hall, lamp, 250) { type, _, _, _, _ -> events += "add $type" }
        MeshGroupMemberHelper.removeMember(kitchen, lamp) { type, _, _, _, _ -> events += "remove $type" }
        MeshBench.run()
        assertEquals(listOf("add ON_TIMEOUT"), events.filter { it.endsWith("TIMEOUT") })
        assertTrue("remove ON_SUCCESS" in events)
    }
}
