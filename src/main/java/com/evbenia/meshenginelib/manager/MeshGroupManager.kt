/*
 * Manages named groups in the current mesh: it finds them by name, creates them at a free address
 * and deletes them after removing their member nodes. Every lookup scans MeshGroupHelper's group
 * list, so callers work with names and addresses are chosen here. Creating and deleting both
 * change MeshCore's current group list and then save the mesh. Deletion is asynchronous:
 * MeshKickOutHelper removes members one at a time, and the group itself is removed only after the
 * last member.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService

object MeshGroupManager : BaseHelper() {

    override fun onInit(eventListener: EventListener<String>) {

    }

    override fun onRelease(eventListener: EventListener<String>) {

    }

    override fun onEvent(event: Event<String>) {

    }

    /**
     * Linear scan that returns the first exact name match, or null; if two groups share a name,
     * only the first is ever found.
     */
    fun getGroupByName(name: String): GroupInfo? {
        MeshGroupHelper.getAllGroup().forEach {
            if (it.name == name)
                return it
        }
        return null
    }

    fun existGroupByName(name: String): Boolean {
        return this.getGroupByName(name) != null
    }

    /**
     * An unknown name counts as offline rather than as an error.
     */
    fun isGroupOnline(name: String): Boolean {
        val group = this.getGroupByName(name) ?: return false
        return MeshGroupHelper.isGroupOnline(group)
    }

    fun getGroupAddressByName(name: String): Int? {
        val group = this.getGroupByName(name) ?: return null
        return group.address
    }

    /**
     * Returns null and changes nothing if the name is taken. A non-empty parentName must belong to
     * an existing group, because its address is read with !! and an unknown parent throws; an
     * empty parentName stores parent 0.
     */
    fun createGroup(name: String, parentName: String = ""): GroupInfo? {
        if (this.existGroupByName(name)) {
            return null
        }
        val parentGroupAddress = if (parentName.isEmpty()) {
            0
        } else {
            this.getGroupAddressByName(parentName)!!
        }
        // pick the first free group address, starting at 0xc000
        var address = 0xc000
        // Each pass rescans every group for the candidate address. With groups at 0xc000 and
        // 0xc001, for example, it settles on 0xc002, and gaps left by deleted groups are reused.
        while (true) {
            var used = false
            for (g in MeshGroupHelper.getAllGroup()) {
                if (g.address == address) {
                    used = true
                    break
                }
            }
            if (!used) {
                val group = GroupInfo()
                group.address = address
                group.name = name
                group.parent = parentGroupAddress
                LogHelper.i(this.TAG, "group " + group.name + " use parent address 0x" + group.parent.toString(16))
                MeshCore.getInstance().getCurrentMeshInfo().groups.add(group)
                MeshCore.getInstance().saveMesh()
                return group
            }
            ++address
        }
    }
    /**
     * Deletes the specified group
     * @param name String
     * @param onEachDelete Function1<NodeInfo, Unit>?
     * @param onEnd Function1<Boolean, Unit>?
     * @return Boolean
     */
    fun deleteGroup(name: String, onEachDelete: ((nodeInfo: NodeInfo) -> Unit)?, onEnd: ((success: Boolean) -> Unit)?): Boolean {
        // Each kick-out's finish handler reports the head node, drops it and recurses. The group
        // is removed and saved only after every member has been handled.
        fun deleteNodes(group: GroupInfo, nodeList: MutableList<NodeInfo>, onDone: ((success: Boolean) -> Unit)?) {
            if (!nodeList.isEmpty()) {
                val iter = nodeList.iterator()
                while (iter.hasNext()) {
                    val nodeInfo = iter.next()
                    // The node the service is directly connected to goes to the end of the list so
                    // it is kicked out last; break stops the iterator right after the list
                    // changes.
                    if (MeshService.getInstance().getDirectConnectedNodeAddress() == nodeInfo.meshAddress) {
                        nodeList.remove(nodeInfo)
                        //add the proxy node to the end of the queue
                        nodeList.add(nodeInfo)
                        LogHelper.i(TAG, "move proxy node(0x" + nodeInfo.meshAddress.toString(16) + ") to the end of list" )
                        break
                    }
                }
                MeshKickOutHelper.kickOut(nodeList[0],
                        kickOutFinishEventHandler = {
                            if (onEachDelete != null)
                                onEachDelete(nodeList[0])
                            nodeList.removeAt(0)
                            deleteNodes(group, nodeList, onDone)
                            Unit
                        })
            } else {
                // An empty member list reaches this branch at once, so a group with no members is
                // removed immediately and onDone receives true.
                MeshCore.getInstance().getCurrentMeshInfo().groups.remove(group)
                MeshCore.getInstance().saveMesh()
                if (onDone != null) {
                    onDone(true)
                }
            }
        }

        // Returns true as soon as deletion starts, before any kick-out finishes; onEnd reports
        // completion. For an unknown name it returns false and never calls onEnd.
        val g = this.getGroupByName(name)
        if (g != null) {
            val nodes = MeshGroupHelper.getMemberList(g).toMutableList()
            deleteNodes(g, nodes, onEnd)
            return true
        } else {
            return false
        }
    }

}
