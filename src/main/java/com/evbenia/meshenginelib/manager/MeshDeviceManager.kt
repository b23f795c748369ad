/*
 * Manages mesh devices for callers that know devices by name. It looks devices up in
 * MeshDeviceHelper.allDevice to report presence, online state and on/off state. It provisions an
 * advertised device by UUID and adds it to a group and then to that group's parent chain. Each
 * stage is reported to one onProcess callback as a ProvisionState. A device that fails binding or
 * group joining is kicked out before the failure is reported. kickOutAllDevice removes every known
 * device one after another. The BaseHelper lifecycle hooks are left empty.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.apihelper.MeshProvisionHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.ble.GattRequest
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

object MeshDeviceManager : BaseHelper() {

    /**
     * The constructor argument is not kept as a property, so only declaration order matters. The
     * else branch of provisionDeviceToGroup relies on that order through ordinal.
     */
    enum class ProvisionState(type: Int) {
        PROVISION_START(0),
        PROVISION_SUCCESS(1),
        PROVISION_FAILED(2),
        BIND_START(3),
        BIND_SUCCESS(4),
        BIND_FAILED(5),
        ADD_GROUP_START(6),
        ADD_GROUP_SUCCESS(7),
        ADD_GROUP_FAILED(8),
        ADD_GROUP_TIMEOUT(9),
        DEVICE_NOT_FOUND(10),
        PROVISION_PAUSED(11)
    }

    // 按名称查找设备
    fun getDeviceByName(name: String): NodeInfo? {
        // With duplicate names, the first match in allDevice wins, and every name-based query
        // below acts on that node.
        return MeshDeviceHelper.allDevice.find { it.name == name }
    }

    // 是否存在
    fun existDeviceByName(name: String): Boolean {
        return getDeviceByName(name) != null
    }

    // 设备是否拥有在线状态
    fun isDeviceOnline(name: String): Boolean {
        val nodeInfo = getDeviceByName(name)
        // An unknown name counts as offline rather than raising an error.
        return if (nodeInfo == null) false else MeshDeviceHelper.isDeviceOnline(nodeInfo)
    }

    // 是否所有设备都拥有在线状态
    fun isAllDeviceOnline(): Boolean {
        // onOff == -1 marks a device with no known state. With no devices at all, the result is
        // true.
        return !MeshDeviceHelper.allDevice.any {
            it.onOff == -1
        }
    }

    // 设备是否开启
    fun isDeviceOn(name: String): Boolean {
        val nodeInfo = getDeviceByName(name)
        // An unknown name reads as off, so callers cannot tell "off" apart from "absent".
        return if (nodeInfo == null) false else MeshDeviceHelper.getDeviceOnOff(nodeInfo)
    }

    /**
     * Stages arrive in order through onProcess. A typical success runs ADD_GROUP_START and then
     * ADD_GROUP_SUCCESS. Any failure ends the flow with a single failure state.
     */
    fun provisionDeviceToGroup(
        groupName: String, deviceUUIDStr: String,
        deviceName: String, useAnyBearer: Boolean = false,
        onProcess: ((ProvisionState, String?) -> Unit)?
    ) {
            // A group name that does not exist is reported as a failed provision.
            val groupInfo = MeshGroupManager.getGroupByName(groupName)
            if (groupInfo == null) {
                onProcess?.invoke(ProvisionState.PROVISION_FAILED, "unknown group: $groupName")
                return
            }

            // search device from advertisement
            val deviceInfo = MeshDeviceSearchHelper.getDeviceInfoByUUID(deviceUUIDStr)
            if (deviceInfo == null) {
                // No provisioning is attempted and the message is empty. The group check runs
                // first, so an unknown group takes precedence over a missing device.
                onProcess?.invoke(ProvisionState.DEVICE_NOT_FOUND, "")
            } else {
                // start provision
                val started = MeshProvisionHelper.provisionDevice(deviceInfo, useAnyBearer) { type, nodeInfo, msg ->// 配网回调
                    LogHelper.i(TAG, type.toString())
                    when (type) {
                        MeshProvisionHelper.EventType.PROVISION_PAUSED -> {
                            onProcess?.invoke(
                                ProvisionState.PROVISION_PAUSED,
                                msg
                            )
                        }

                        MeshProvisionHelper.EventType.PROVISION_FAILED -> {
                            onProcess?.invoke(
                                ProvisionState.PROVISION_FAILED,
                                msg
                            )
                        }

                        MeshProvisionHelper.EventType.BIND_FAILED -> {
                            // The node is removed from the mesh first. BIND_FAILED reaches the
                            // caller only from the kick-out completion callback.
                            MeshKickOutHelper.kickOut(nodeInfo) {
                                onProcess?.invoke(
                                    ProvisionState.BIND_FAILED,
                                    msg
                                )
                            }
                        }

                        MeshProvisionHelper.EventType.BIND_SUCCESS -> {
                            onProcess?.invoke(ProvisionState.ADD_GROUP_START, null)
                            // An empty deviceName falls back to the MAC address. saveMesh then
                            // persists the name before any group work starts.
                            nodeInfo.name =
                                if (deviceName.isNullOrEmpty()) nodeInfo.macAddress else deviceName
                            MeshCore.getInstance().saveMesh()

                            // The bulb joins the room's group, then the group the room hangs under
                            // (the master group), so a message to either address reaches it.
                            fun onGroupAdded(eventType: MeshGroupMemberHelper.EventType, isAdd: Boolean, group: GroupInfo, node: NodeInfo, msg: String?) {// 加组回调
                                LogHelper.i(TAG, eventType.toString())
                                when (eventType) {
                                    MeshGroupMemberHelper.EventType.ON_SUCCESS -> {
                                        // A parent is matched by address among all groups. Each
                                        // success climbs one level. For example, a room group
                                        // whose parent is a master group with no parent of its own
                                        // takes two addMember calls, then reports
                                        // ADD_GROUP_SUCCESS once.
                                        val parent = MeshGroupHelper.getAllGroup().firstOrNull { it.address == group.parent }
                                        if (parent != null) {
                                            MeshGroupMemberHelper.addMember(parent, node, handler = ::onGroupAdded)
                                            // Returning here defers the success report until the
                                            // top of the chain is reached.
                                            return
                                        }
                                        onProcess?.invoke(
                                            ProvisionState.ADD_GROUP_SUCCESS,
                                            msg
                                        )
                                    }

                                    MeshGroupMemberHelper.EventType.ON_TIMEOUT -> {
                                        // A timeout at any level of the chain kicks the node out
                                        // entirely, not just out of that group.
                                        MeshKickOutHelper.kickOut(node) {
                                            onProcess?.invoke(
                                                ProvisionState.ADD_GROUP_TIMEOUT,
                                                msg
                                            )
                                        }
                                    }

                                    MeshGroupMemberHelper.EventType.ON_FAILED -> {
                                        MeshKickOutHelper.kickOut(node) {
                                            onProcess?.invoke(
                                                ProvisionState.ADD_GROUP_FAILED,
                                                msg
                                            )
                                        }
                                    }

                                    else -> {
                                    }
                                }
                            }
                            // Starts the membership chain at the requested group. Later levels
                            // reuse the same handler.
                            MeshGroupMemberHelper.addMember(groupInfo, nodeInfo, handler = ::onGroupAdded)
                        }

                        // 其余事件按序号映射到配网状态
                        else -> {
                            // Every remaining EventType maps by position. For example, an event at
                            // ordinal 0 reports PROVISION_START, so both enums must keep matching
                            // order.
                            onProcess?.invoke(
                                ProvisionState.values()[type.ordinal],
                                msg
                            )
                        }
                    }
                }
                // A provisioning that cannot start sends no event, so its failure is reported here.
                if (!started) onProcess?.invoke(ProvisionState.PROVISION_FAILED, "provisioning not started")
            }
    }

    fun resumeProvision() {
        // Delegates directly and does not check whether a provisioning is in progress.
        MeshProvisionHelper.resumeProvision()
    }

    fun requirePauseProvision() {
        // Delegates directly, with the same absence of state checks as resumeProvision.
        MeshProvisionHelper.requirePauseProvision()
    }

    /**
     * read version code
     */
    fun readVersionCode(callback: GattRequest.Callback) {
        // The result arrives only through the supplied GATT callback.
        MeshProvisionHelper.readVersionCode(callback)
    }

    /**
     * 踢出所有设备
     */
    fun kickOutAllDevice(onEnd: () -> Unit) {
        // 踢出列表
        fun kickOutNext(nodeList: MutableList<NodeInfo>, onEnd: () -> Unit) {
            // The head is removed only after its kick-out completes. This keeps removals strictly
            // sequential, one device at a time.
            if (nodeList.size > 0) {
                MeshKickOutHelper.kickOut(nodeList[0]) {
                    nodeList.removeAt(0)
                    kickOutNext(nodeList, onEnd)
                }
            } else {
                // An empty list calls onEnd immediately, without any kick-out.
                onEnd()
            }
        }
        // A copy is consumed, so removals never alter MeshDeviceHelper.allDevice while the loop
        // runs.
        kickOutNext(MeshDeviceHelper.allDevice.toMutableList(), onEnd)
    }

    /**
     * No listener is registered, and the release and event hooks below do nothing.
     */
    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

    override fun onEvent(event: Event<String>) {
    }
}
