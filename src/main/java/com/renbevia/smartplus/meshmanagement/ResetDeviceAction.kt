/*
 * Removes a device from the mesh by name as a mesh command. It looks the device up and starts a
 * kick-out, and when the kick-out callback fires it reports ENGINE_SUCCESS to the engine's status
 * callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager

// Reset Device Action
internal class ResetDeviceAction(
    private val engine: TLMeshEngine,
    private val deviceName: String,
    private val onCompletion: ((MeshCommand, Int) -> Unit)?
) : (MeshCommand) -> Pair<MeshState, String> {

    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        // If no device has this name, device!! throws before the kick-out starts.
        val device = MeshDeviceManager.getDeviceByName(deviceName)
        MeshKickOutHelper.kickOut(device!!) {
            engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_SUCCESS)
        }
        // Success here only means the kick-out was started, not that it finished.
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
