/*
 * Provisions one device, identified by UUID, into a named room group as a command function.
 * Invoking it starts MeshDeviceManager.provisionDeviceToGroup and returns at once. The library's
 * state callbacks are then translated into MeshProvisionState values, each sent first to
 * onCompletion and then to engine.dispatchProvisionStatusChangeHandler. One library state can map
 * to several engine states, which are emitted in a fixed order.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

internal class ProvisionDeviceLambda(
    val engine: TLMeshEngine,
    private val deviceName: String,
    private val uuid: UUID,
    private val roomName: String,
    val onCompletion: ((command: MeshCommand, status:Int) -> Unit)?
): (MeshCommand) -> Pair<MeshState, String>{
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // Written at ERROR level, this entry records each provisioning attempt in the file log.
        FileWrite.getInstance().save("Provision Device ->$deviceName uuid -> $uuid to Room[$roomName]", FileWrite.Level.ERROR)
        LogHelper.i(TLMeshEngine.TAG, "provision Device ->$deviceName uuid -> $uuid to Room[$roomName]")
        // engine.config must be set before invoke; its isLDCValue is passed through, and a null
        // config throws here.
        MeshDeviceManager.provisionDeviceToGroup(
            roomName, uuid.toString(), deviceName, engine.config!!.isLDCValue
        ) { state: MeshDeviceManager.ProvisionState, message: String? ->
            when (state) {
                // A start is reported as two steps, STARTED then IN_PROGRESS, so listeners receive
                // both values in that order.
                MeshDeviceManager.ProvisionState.PROVISION_START -> {
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_STARTED.value)
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_IN_PROGRESS.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_IN_PROGRESS.value)
                }

                // Four distinct library failures collapse into the single FAILED value, so the
                // specific cause shows only in the logs.
                MeshDeviceManager.ProvisionState.PROVISION_FAILED,
                MeshDeviceManager.ProvisionState.BIND_FAILED,
                MeshDeviceManager.ProvisionState.ADD_GROUP_TIMEOUT,
                MeshDeviceManager.ProvisionState.ADD_GROUP_FAILED -> {
                    LogHelper.e(TLMeshEngine.TAG, "-----${state.name}-----")
                    FileWrite.getInstance().save(
                        "Provision Device error->$state.name,msg->$message",
                        FileWrite.Level.ERROR
                    )
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value)
                }
                // Joining the group is the last step handled here: CONNECTING, SUCCESS and
                // FINALIZE are emitted back to back, in that order.
                MeshDeviceManager.ProvisionState.ADD_GROUP_SUCCESS -> {
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_CONNECTING.value)
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_SUCCESS.value)
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value)
                }

                else -> {
                    // Every other library state is reported as INTERMEDIATE.
                    onCompletion?.invoke(command, MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
                    engine.dispatchProvisionStatusChangeHandler(MeshProvisionState.ENGINE_PROVISION_STATUS_INTERMEDIATE.value)
                }
            }
        }
        // The pair only confirms that the request was issued; outcomes arrive through the
        // callbacks above.
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
