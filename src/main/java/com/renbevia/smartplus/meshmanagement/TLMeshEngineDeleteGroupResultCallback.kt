/*
 * Final callback of group deletion: reports the boolean outcome for the original command through
 * the caller's completion callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
class TLMeshEngineDeleteGroupResultCallback(private val engine: TLMeshEngine, private val onCompletion: ((MeshCommand, Int) -> Unit)?, private val command: MeshCommand) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_SUCCESS)
        }else{
            // A false outcome is reported as a timeout, not as a general error.
            engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_TIME_OUT)
        }
    }
}
