/*
 * Answers group queries about the current mesh. It lists groups only while the mesh service is
 * running, finds a group by its address, and picks members from the mesh's nodes by their
 * subscription lists. Its lifecycle and event hooks are empty, so it keeps no state of its own.
 * Each member, online or support check builds on getMemberList.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.currentMeshInfo
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

object MeshGroupHelper : BaseHelper() {

    override fun onInit(eventListener: EventListener<String>) {

    }

    override fun onRelease(eventListener: EventListener<String>) {

    }

    override fun onEvent(event: Event<String>) {

    }

    /** Groups func start */
    fun getAllGroup(): List<GroupInfo> {
        return if(MeshServiceHelper.isServiceStart()){
             MeshCore.getInstance().currentMeshInfo.groups
        }else{
            emptyList()
        }
    }

    /**
     * Returns the first group whose address matches, or null when none match or the service is
     * stopped.
     */
    fun getGroupByMeshAddress(meshAddress: Int):GroupInfo?{
        for(group in getAllGroup()){
            if(group.address == meshAddress){
                return group
            }
        }
        return null
    }

    fun getMemberList(group: GroupInfo): List<NodeInfo> {
        return MeshCore.getInstance().currentMeshInfo.nodes
            .filter {
                // A node counts as a member when its subscription list holds the group address.
                it.subList.contains(group.address)
            }
    }

    fun getOnlineMemberList(group: GroupInfo): List<NodeInfo> {
        return getMemberList(group)
            .filter {
                MeshDeviceHelper.isDeviceOnline(it)
            }
    }

    fun isGroupOnline(group: GroupInfo): Boolean {
        // True when every member is online. A group with no members also returns true, since 0
        // equals 0.
        return getMemberList(group).size == getOnlineMemberList(group).size
    }

    fun supportSigModel(group: GroupInfo, model: MeshSigModel): Boolean {
        // Using none on the negated check means every member must support the model, and an empty
        // group returns true.
        return getMemberList(group).none {
            !MeshDeviceHelper.supportSigModel(it, model)
        }
    }

    fun supportVendorSpec(group: GroupInfo): Boolean {
        return getMemberList(group).none {
            !MeshDeviceHelper.supportVendorSpec(it)
        }
    }

    fun supportVendorSpec(group: GroupInfo, modelId: Int): Boolean {
        return getMemberList(group).none {
            !MeshDeviceHelper.supportVendorSpec(it, modelId)
        }
    }

    /** Groups func end */


}
