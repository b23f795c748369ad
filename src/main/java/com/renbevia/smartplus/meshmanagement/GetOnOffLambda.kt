/*
 * Wraps a single-device on/off query as a command function. Invoking it asks MeshComponentManager
 * for the named device's state and hands the later answer, with the command and onCompletion, to
 * engine.onOnOffResult.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

internal class GetOnOffLambda(
    val engine: TLMeshEngine,
    private val deviceName: String,
    val onCompletion: ((command: MeshCommand, status: Int, componentName: String, onOff: Int) -> Unit)?
): (MeshCommand) -> Pair<MeshState, String>{

    override fun invoke(command: MeshCommand) : Pair<MeshState, String>{
        val isStarted  =  MeshComponentManager.getOnOff(
            deviceName
        ) { success, nodeInfo, onOff ->
            engine. onOnOffResult(
                onCompletion, command, success, nodeInfo.name, onOff
            )
        }
        // False means the query never started, so the caller gets an error instead.
        if (isStarted)
            return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        return Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
    }
}
