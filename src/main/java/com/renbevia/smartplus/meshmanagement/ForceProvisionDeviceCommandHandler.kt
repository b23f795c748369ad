/*
 * Provisions a device into a named room group and turns each state the mesh library reports into
 * an engine provision status. Each status goes first to the caller's completion callback, when
 * there is one, and then to the engine's provision status handlers, so both see the same sequence.
 * The invoke call only starts the work and returns at once. Every outcome, failure included,
 * arrives later through the library callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

/*
Command handler for force provisioning a device: provisions it into the room group and
  reports each provision state to the completion callback and the provision status handlers.
 */

internal class ForceProvisionDeviceCommandHandler (private val engine : TLMeshEngine,private val deviceName: String, private val uuid: UUID, private val roomName : String,
                                          private val onCompletion: ((MeshCommand, Int) -> Unit)?) : ((MeshCommand) -> Pair<MeshState, String>) {
    /**
     * Needs engine.config to be set, because its LDC flag is read with a non-null assertion and a
     * null config throws before provisioning starts.
     */
    override fun invoke(meshCommand: MeshCommand): Pair<MeshState, String> {
        FileWrite.instance.save("Provision Device ->$deviceName uuid -> $uuid to Room[$roomName]",FileWrite.Level.ERROR)
        LogHelper.i(TLMeshEngine.TAG,"provision Device ->$deviceName uuid -> $uuid to Room[$roomName]")
        MeshDeviceManager.provisionDeviceToGroup(roomName,uuid.toString(),deviceName, engine.config!!.isLDCValue) { state, msg ->
            when (state) {
                MeshDeviceManager.ProvisionState.PROVISION_START -> {
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
                }
                MeshDeviceManager.ProvisionState.PROVISION_PAUSED -> {
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_PAUSED.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_PAUSED.value)
                }
                // All four failure states become one failed status, and the library's state name
                // and message survive only in the log file.
                MeshDeviceManager.ProvisionState.PROVISION_FAILED, MeshDeviceManager.ProvisionState.BIND_FAILED,
                MeshDeviceManager.ProvisionState.ADD_GROUP_TIMEOUT,
                MeshDeviceManager.ProvisionState.ADD_GROUP_FAILED -> {
                    FileWrite.instance.save("Provision Device error->${state.name},msg->$msg", FileWrite.Level.ERROR)
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
                }
                // A device the library cannot find is reported as invalid rather than failed, so
                // listeners can tell the two cases apart.
                MeshDeviceManager.ProvisionState.DEVICE_NOT_FOUND -> {
                    FileWrite.instance.save("Provision Device error->${state.name},msg->$msg", FileWrite.Level.ERROR)
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_INVALID_DEVICE.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_INVALID_DEVICE.value)
                }
                // A successful group add is reported as three statuses in a fixed order:
                // connecting, success, then finalize. Each goes to the callback before the
                // handlers, so a listener waiting for finalize has already seen the other two.
                MeshDeviceManager.ProvisionState.ADD_GROUP_SUCCESS-> {
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
                }
                else -> {
                    // Any library state not matched above is logged with its name and message and
                    // reported as intermediate.
                    FileWrite.instance.save("Provision Device ->${state.name},msg->$msg", FileWrite.Level.ERROR)
                    onCompletion?.invoke(meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
                }
            }
        }
        // This result only means the request was handed to the library, not that provisioning
        // worked.
        return Pair(MeshState.ENGINE_SUCCESS,"start successfully")
    }
}
