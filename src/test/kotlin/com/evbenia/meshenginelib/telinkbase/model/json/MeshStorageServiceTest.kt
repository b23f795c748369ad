/*
 * Checks that the network JSON made by MeshStorageService carries a mesh across. It builds a mesh
 * with one configured node and one group, exports it to a JSON string, parses that with Gson into
 * MeshStorage, and imports it into a second, different MeshInfo. It then compares the mesh
 * identity, keys, node fields, subscriptions, element addresses and groups.
 */
package com.evbenia.meshenginelib.telinkbase.model.json

import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.PrivateDevice
import com.google.gson.Gson
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.entity.CompositionData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MeshStorageServiceTest {
    /** What the network JSON holds of a mesh comes back by an import into another MeshInfo. */
    @Test
    fun exportedJsonImportsToTheSameMesh() {
        val mesh = MeshInfo.createNewMesh(null, "Home", "Phone").apply { ivIndex = 0x2B }
        mesh.insertDevice(NodeInfo().apply {
            meshAddress = 0x0002
            deviceUUID = ByteArray(16) { it.toByte() }
            deviceKey = ByteArray(16) { 7 }
            name = "Lamp"
            macAddress = "A4:C1:38:10:00:01"
            elementCnt = 2
            // The composition data comes from the CT light's built-in data, which sets the node's
            // models per element.
            compositionData = CompositionData.from(PrivateDevice.CT_LIGHT.cpsData)
            subList.add(0xC000)
            configComplete = true
        })
        mesh.groups.add(GroupInfo().apply { name = "Living"; address = 0xC000 })
        val json = MeshStorageService.getInstance().meshToJsonString(mesh)
        val storage = Gson().fromJson(json, MeshStorage::class.java)
        // The IV index is stored as eight hex digits, so 0x2B becomes "0000002B".
        assertEquals("0000002B", storage.ivIndex)

        // The target mesh has a different name and provisioner, and the asserts show that these
        // come from the JSON instead. The provision index of 4 follows from the node at 0x0002
        // with 2 elements taking addresses up to 0x0003.
        val back = MeshStorageService.getInstance().importExternal(storage, MeshInfo.createNewMesh(null, "Other", "Tablet"))
        assertEquals(listOf("Home", mesh.uuid, 0x2B, "Phone", mesh.provisionerUUID, 1, 4),
            listOf(back.name, back.uuid, back.ivIndex, back.provisionerName, back.provisionerUUID, back.localAddress, back.provisionIndex))
        assertArrayEquals(mesh.networkKey, back.networkKey)
        assertArrayEquals(mesh.appKey, back.appKey)
        val node = back.nodes.single()
        assertEquals(listOf("Lamp", 2, 2, listOf(0xC000), true), listOf(node.name, node.meshAddress, node.elementCnt, node.subList, node.configComplete))
        // The CT temperature server model is on the node's second element, so its address is
        // 0x0002 + 1 = 3.
        assertEquals(3, node.getTargetEleAdr(MeshSigModel.SIG_MD_LIGHT_CTL_TEMP_S.modelId))
        assertArrayEquals(mesh.nodes[0].deviceKey, node.deviceKey)
        assertEquals(listOf("Living" to 0xC000), back.groups.map { it.name to it.address })
    }
}
