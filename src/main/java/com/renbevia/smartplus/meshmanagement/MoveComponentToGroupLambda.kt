/*
 * Moves a named device from one named group to another as a command function. Invoking it looks up
 * the device and both groups, then asks MeshGroupMemberHelper to remove the device from the source
 * group. Only from that removal's success callback does it add the returned node to the target
 * group. Every success, failure or timeout from either step ends in engine.onCmdStatusResult with
 * onCompletion, so the caller learns the real outcome asynchronously, after invoke has already
 * returned.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.renbevia.smartplus.utils.logfile.FileWrite

internal class MoveComponentToGroupLambda(
    val engine: TLMeshEngine,
    private val componentName: String,
    private val from: String,
    private val to: String,
    val onCompletion: ((command: MeshCommand, status: Int) -> Unit)?
): (MeshCommand) -> Pair<MeshState, String>{
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // All three lookups use !!, so an unknown device or group name throws here, before any
        // mesh traffic, rather than returning an error pair.
        val device = MeshDeviceManager.getDeviceByName(componentName)!!

        val groupFrom = MeshGroupManager.getGroupByName(from)!!
        val groupTo = MeshGroupManager.getGroupByName(to)!!

        // Remove from the old group first; only on success add to the new one
        MeshGroupMemberHelper.removeMember(
            groupFrom,
            device
        ) { type: MeshGroupMemberHelper.EventType, success: Boolean, groupInfo: GroupInfo, nodeInfo: NodeInfo, message: String? ->
            when (type) {
                MeshGroupMemberHelper.EventType.ON_SUCCESS -> {
                    // Adds the nodeInfo handed back by the removal callback, not the device looked
                    // up earlier.
                    MeshGroupMemberHelper.addMember(
                        groupTo,
                        nodeInfo
                    ) { type2: MeshGroupMemberHelper.EventType, success2: Boolean, groupInfo2: GroupInfo, nodeInfo2: NodeInfo, message2: String? ->
                        when (type2) {
                            MeshGroupMemberHelper.EventType.ON_SUCCESS -> {
                                engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_SUCCESS)
                            }

                            MeshGroupMemberHelper.EventType.ON_FAILED -> {
                                FileWrite.getInstance().save("Move group error ->$message2", FileWrite.Level.ERROR)
                                engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_ERR_INVALID_STATE)
                            }

                            MeshGroupMemberHelper.EventType.ON_TIMEOUT -> {
                                FileWrite.getInstance().save("Move group timeout ->$message2", FileWrite.Level.ERROR)
                                engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_TIME_OUT)
                            }

                            else -> {}
                        }
                    }
                }

                // Removal failed, so the add step is never started and an invalid-state status is
                // reported.
                MeshGroupMemberHelper.EventType.ON_FAILED -> {
                    FileWrite.getInstance().save("Move group error ->$message", FileWrite.Level.ERROR)
                    engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_ERR_INVALID_STATE)
                }

                MeshGroupMemberHelper.EventType.ON_TIMEOUT -> {
                    FileWrite.getInstance().save("Move group timeout ->$message", FileWrite.Level.ERROR)
                    engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_TIME_OUT)
                }

                else -> {}
            }
        }
        // Success here only means the removal was requested; the move's final status comes later
        // through onCmdStatusResult.
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
