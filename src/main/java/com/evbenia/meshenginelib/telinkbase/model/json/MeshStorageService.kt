/*
 * Exporting runs meshToJsonString through toStorage. toStorage builds a MeshStorage whose first
 * node entry is the provisioner itself, followed by one entry per mesh node from toNode and then
 * the groups, and Gson writes it pretty-printed. Importing runs importExternal, which fills a
 * caller-supplied MeshInfo, tells the provisioner's own entry apart by UUID, rebuilds the other
 * nodes through toNodeInfo and recomputes provisionIndex. Key and UUID bytes cross as uppercase
 * hex through hex and bytes, addresses as four hex digits and the IV index as eight. The class has
 * no fields, and its one instance comes from getInstance.
 */
package com.evbenia.meshenginelib.telinkbase.model.json

import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.compositionBytes
import com.google.gson.GsonBuilder
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.entity.CompositionData
import java.io.File

/**
 * Converts a MeshInfo to the network JSON (MeshStorage) and back: what the export holds is what an
 * import restores (name, UUID, IV index, keys, provisioner, nodes with their elements, models and
 * subscriptions, groups). The sequence number stays with the phone.
 */
class MeshStorageService private constructor() {

    fun meshToJsonString(meshInfo: MeshInfo): String =
        GsonBuilder().setPrettyPrinting().create().toJson(toStorage(meshInfo))

    /** Writes the JSON to dir/filename and returns that file. */
    fun exportMeshToJson(dir: File, filename: String, meshInfo: MeshInfo): File =
        File(dir, filename).apply { writeText(meshToJsonString(meshInfo)) }

    private fun toStorage(mesh: MeshInfo) = MeshStorage().apply {
        meshUUID = mesh.uuid
        meshName = mesh.name
        // Gives eight uppercase hex digits, so IV index 5 becomes "00000005", which importExternal
        // reads back with toInt(16).
        ivIndex = "%08X".format(mesh.ivIndex)
        provisioners.add(MeshStorage.Provisioner().apply {
            provisionerName = mesh.provisionerName
            UUID = mesh.provisionerUUID
        })
        netKeys.add(MeshStorage.NetKey().apply { index = mesh.netKeyIndex; key = hex(mesh.networkKey) })
        appKeys.add(MeshStorage.AppKey().apply { index = mesh.appKeyIndex; key = hex(mesh.appKey) })
        // The provisioner is written as a node with no device key or elements, and importExternal
        // finds it by this UUID to restore localAddress rather than making a NodeInfo.
        nodes.add(MeshStorage.Node().apply {
            UUID = mesh.provisionerUUID; unicastAddress = "%04X".format(mesh.localAddress); name = mesh.provisionerName
        })
        mesh.nodes.forEach { nodes.add(toNode(it)) }
        mesh.groups.forEach { group ->
            groups.add(MeshStorage.Group().apply {
                // A group's parent is written in the same four-digit form as its address.
                name = group.name; address = "%04X".format(group.address); parent = "%04X".format(group.parent)
            })
        }
    }

    /** Each model on the element; the default subscription models list the node's groups. */
    private fun toNode(node: NodeInfo) = MeshStorage.Node().apply {
        UUID = hex(node.deviceUUID)
        unicastAddress = "%04X".format(node.meshAddress)
        deviceKey = hex(node.deviceKey)
        name = node.name
        macAddress = node.macAddress
        configComplete = node.configComplete
        blacklisted = node.blacklist
        // Models on the default subscription list carry the node's whole subList, and every other
        // model carries none.
        val subscribed = MeshSigModel.getDefaultSubList().map { it.modelId }
        // Without composition data, elementCnt empty elements are written, so the element count
        // still survives an import.
        val cpsElements = node.compositionData?.elements ?: List(node.elementCnt) { CompositionData.Element() }
        cpsElements.forEachIndexed { i, element ->
            elements.add(MeshStorage.Element().apply {
                index = i
                element.sigModels.forEach { id ->
                    models.add(MeshStorage.Model().apply {
                        // SIG ids get 4 digits and vendor ids 8, the lengths toNodeInfo uses to
                        // tell them apart, so 0x1000 becomes "1000".
                        modelId = "%04X".format(id)
                        if (id in subscribed) node.subList.forEach { subscribe.add("%04X".format(it)) }
                    })
                }
                element.vendorModels.forEach { id -> models.add(MeshStorage.Model().apply { modelId = "%08X".format(id) }) }
            })
        }
    }

    /**
     * Puts the network of the storage into the given MeshInfo and returns it; the next unicast
     * address is the first one past every node's elements and the provisioner's own address.
     */
    fun importExternal(storage: MeshStorage, meshInfo: MeshInfo): MeshInfo = meshInfo.apply {
        name = storage.meshName
        uuid = storage.meshUUID
        // An empty ivIndex keeps the MeshInfo's current value.
        if (storage.ivIndex.isNotEmpty()) ivIndex = storage.ivIndex.toInt(16)
        // Only the first net key and the first app key are taken, and with none the existing key
        // and index stay.
        storage.netKeys.firstOrNull()?.let { networkKey = bytes(it.key); netKeyIndex = it.index }
        storage.appKeys.firstOrNull()?.let { appKey = bytes(it.key); appKeyIndex = it.index }
        storage.provisioners.firstOrNull()?.let { provisionerName = it.provisionerName; provisionerUUID = it.UUID }
        nodes = ArrayList()
        for (node in storage.nodes) {
            // The entry matching the provisioner's UUID sets localAddress and does not become a
            // node.
            if (node.UUID == provisionerUUID) localAddress = node.unicastAddress.toInt(16) else nodes.add(toNodeInfo(node))
        }
        groups = storage.groups.mapTo(ArrayList()) { group ->
            GroupInfo().apply { name = group.name; address = group.address.toInt(16); parent = group.parent.toInt(16) }
        }
        // Nodes at 0x0002 with 3 elements and at 0x0005 with 1 give max(5, 6) = 6, and with no
        // nodes the result is 0 before the next line.
        provisionIndex = nodes.maxOfOrNull { it.meshAddress + it.elementCnt } ?: 0
        // With localAddress 0x0001 the 6 stands, and with no nodes provisionIndex becomes
        // localAddress + 1.
        provisionIndex = maxOf(provisionIndex, localAddress + 1)
    }

    private fun toNodeInfo(node: MeshStorage.Node) = NodeInfo().apply {
        deviceUUID = bytes(node.UUID)
        meshAddress = node.unicastAddress.toInt(16)
        deviceKey = bytes(node.deviceKey)
        name = node.name
        macAddress = node.macAddress
        configComplete = node.configComplete
        blacklist = node.blacklisted
        elementCnt = node.elements.size
        val models = node.elements.map { element -> element.models.map { it.modelId } }
        // Composition data is rebuilt only when some element lists a model, with 8-digit ids
        // parsed as Long so values above 0x7FFFFFFF fit before narrowing to Int.
        if (models.any { it.isNotEmpty() }) {
            compositionData = CompositionData.from(compositionBytes(0, models.map { ids ->
                ids.filter { it.length == 4 }.map { it.toInt(16) } to ids.filter { it.length == 8 }.map { it.toLong(16).toInt() }
            }))
        }
        // Subscriptions from all models merge into one distinct list, so a group under several
        // models is added once.
        node.elements.flatMap { it.models }.flatMap { it.subscribe }.map { it.toInt(16) }.distinct().forEach { subList.add(it) }
    }

    /**
     * A null array gives "".
     */
    private fun hex(bytes: ByteArray?): String = bytes?.joinToString("") { "%02X".format(it) } ?: ""

    /**
     * Two hex characters make each byte and an odd last character is dropped, so "0A1" gives
     * [0x0A], while null or "" gives null.
     */
    private fun bytes(hex: String?): ByteArray? =
        if (hex.isNullOrEmpty()) null else ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    companion object {
        /**
         * Built once when the companion is first used.
         */
        private val INSTANCE = MeshStorageService()

        fun getInstance(): MeshStorageService = INSTANCE
    }
}
