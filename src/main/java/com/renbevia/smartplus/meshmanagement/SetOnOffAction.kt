/*
 * Switches a component on or off as a mesh command, first writing the request to the file log and
 * logcat. Status replies go to the engine's on/off callback with the reported state. The returned
 * pair only says whether the request was accepted.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.renbevia.smartplus.utils.logfile.FileWrite

//Set On Off Action
internal class SetOnOffAction(
    private val engine: TLMeshEngine,
    private val deviceName: String,
    private val state: Boolean,
    private val onCompletion: ((MeshCommand, Int, String, Int) -> Unit)?
) : (MeshCommand) -> Pair<MeshState, String> {

    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        FileWrite.getInstance().save("$deviceName setOnOff[$state]")
        LogHelper.i(TLMeshEngine.TAG, "setOnOFF ->$deviceName")
        return if (MeshComponentManager.setOnOff(deviceName, state, false, 250, 0) { success, _, onOff -> engine.onOnOffResult(onCompletion, command, success, deviceName, onOff) }) {
            if (engine.isTracingAck && engine.isTracing) {
                // Converts the requested Boolean to the callback's integer form, so true gives 1
                // and false gives 0.
                val onOff = if(state) 1 else 0
                engine.onOnOffResult(onCompletion, command, true, deviceName, onOff)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A refusal reports false with state 0.
            engine.onOnOffResult(onCompletion, command, false, deviceName, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
