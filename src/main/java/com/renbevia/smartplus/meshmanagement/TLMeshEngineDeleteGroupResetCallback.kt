/*
 * Callback for group deletion: each call reports a successful RESET_DEVICE to the engine, with no
 * completion callback.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

class TLMeshEngineDeleteGroupResetCallback(private val engine: TLMeshEngine) : (NodeInfo) -> Unit {
    override fun invoke(it: NodeInfo) {
        engine.onCmdStatusResult(null, MeshCommand.RESET_DEVICE, MeshState.ENGINE_SUCCESS)
    }

}
