/*
 * Sends an on/off command for one named device when invoked and returns a state/message pair.
 * Later results go to SetOnOffResultHandler, while engine.onOnOffResult is called right away on
 * failure or during ack tracing.
 */
package com.evbenia.meshenginelib

import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine

internal class SetOnOffCallback(val engine: TLMeshEngine, val deviceName: String, private val state: Boolean,
                       val onCompletion: (MeshCommand, Int, String, Int) -> Unit) : (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(meshCommand: MeshCommand): Pair<MeshState, String> {
        return if (MeshComponentManager.setOnOff(deviceName, state, false, 250,
                        0,
                        SetOnOffResultHandler(this, meshCommand)
                )
        ) {
            // Success is reported at once only when both isTracingAck and isTracing are set, with
            // 1 for on and 0 for off.
            if (engine.isTracingAck && engine.isTracing) {
                engine.onOnOffResult(onCompletion, meshCommand,true, deviceName, if (state) 1 else 0)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A false from setOnOff is reported as failure with value 0 and returned as
            // ENGINE_ERR_INVALID_STATE.
            engine.onOnOffResult(onCompletion, meshCommand,false, deviceName, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
