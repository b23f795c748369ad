/*
 * Read-only queries over the nodes and groups of the current mesh: lookup by mesh address, model
 * support from composition data, online and on/off state, and group membership. Node lists come
 * from getAllDevice, which yields an empty list while the mesh service is not started. The
 * BaseHelper hooks are empty.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import java.util.UUID

object MeshDeviceHelper : BaseHelper() {

    fun getAllDevice(): List<NodeInfo> {
        return if (!MeshServiceHelper.isServiceStart()) {
            listOf()
        } else {

            MeshCore.getInstance().getCurrentMeshInfo().nodes
        }
    }

    /** The property form other files read. */
    @get:JvmName("allDevice")
    val allDevice: List<NodeInfo>
        get() = getAllDevice()

    /**
     * Linear scan that returns the first node with a matching meshAddress, or null; finds nothing
     * while the service is stopped.
     */
    fun getDeviceByMeshAddress(meshAddress: Int): NodeInfo? {
        getAllDevice().forEach {
            if (it.meshAddress == meshAddress) {
                return it
            }
        }
        return null
    }

    /**
     * Treats -1 from getTargetEleAdr as unsupported; any other element address means the model is
     * present.
     */
    fun supportSigModel(nodeInfo: NodeInfo, model: MeshSigModel): Boolean {
        return nodeInfo.getTargetEleAdr(model.modelId) != -1
    }

    /**
     * True when any element lists at least one vendor model, whatever its id. False when
     * compositionData is null or no element has any vendor model.
     */
    fun supportVendorSpec(nodeInfo: NodeInfo): Boolean {
        if (nodeInfo.compositionData == null) return false

        for (element in nodeInfo.compositionData.elements) {
            for (model in element.vendorModels) {
                return true
            }
        }
        return false
    }

    /**
     * True if any element lists modelId among its vendor models. False when compositionData is null.
     */
    fun supportVendorSpec(nodeInfo: NodeInfo, modelId: Int): Boolean {
        if (nodeInfo.compositionData == null) return false

        for (element in nodeInfo.compositionData.elements) {
            for (model in element.vendorModels) {
                if (model == modelId)
                    return true
            }
        }
        return false
    }

    /**
     * This is not the raw deviceUUID bytes. nameUUIDFromBytes hashes them with MD5 into a version
     * 3 UUID, so equal bytes always give the same UUID.
     */
    fun getDeviceUUID(nodeInfo: NodeInfo): UUID {
        return UUID.nameUUIDFromBytes(nodeInfo.deviceUUID)
    }

    /**
     * An onOff value of -1 marks the node offline.
     */
    fun isDeviceOnline(nodeInfo: NodeInfo): Boolean {
        return nodeInfo.onOff != -1
    }

    /**
     * An offline node reads as off; an online node is on only when onOff is exactly 1.
     */
    fun getDeviceOnOff(nodeInfo: NodeInfo): Boolean {
        return isDeviceOnline(nodeInfo) && nodeInfo.onOff == 1
    }

    /**
     * Keeps subscription addresses that match a group of the current mesh and maps each to that
     * group, in subList order. The filter ensures the !! lookup finds a match, and unknown
     * addresses are dropped.
     */
    fun getGroupListForDevice(nodeInfo: NodeInfo): List<GroupInfo> {
        return nodeInfo.subList.filter { groupAddress ->
            MeshCore.getInstance().getCurrentMeshInfo().groups.any { it.address == groupAddress }
        }.map { groupAddress ->
            MeshCore.getInstance().getCurrentMeshInfo().groups.firstOrNull { it.address == groupAddress }!!
        }
    }






    override fun onEvent(event: Event<String>) {
    }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

}
