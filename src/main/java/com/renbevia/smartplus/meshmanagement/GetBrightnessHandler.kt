package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

/**
 * Lambda statement that gets triggered by the getBrightness() as part of the chain-of-events
 *  for a regular brightness request...
 * It basically expects the result to be the brightness value...
 */

internal class GetBrightnessHandler (private val engine : TLMeshEngine, private val componentName:String,
                                     private val onCompletion: ((MeshCommand, Int, String, targetLightness: Int, presentLightness:Int, remainingTime:Int) -> Unit)?)
    : ((MeshCommand) -> Pair<MeshState, String>) {
    override fun invoke(meshCommand: MeshCommand): Pair<MeshState, String> {
        // `getBrightness` returns false when the request cannot be started. In that case the
        // caller is failed at once with `componentName` and zero values.
        return if (MeshComponentManager.getBrightness(componentName) { success, nodeInfo, presentLightness, targetLightness, remainingTime ->
                engine.onLightnessResult(onCompletion,
                        meshCommand,
                        success,
                        nodeInfo.name,
                        targetLightness,
                        engine.convertBrightnessByRangeFromServer(presentLightness, true),
                        remainingTime) })
            Pair(MeshState.ENGINE_SUCCESS,"start successfully")
        else {
            // This failure call happens synchronously, before `invoke` returns "cmd busy".
            engine.onLightnessResult(onCompletion, meshCommand, false, componentName, 0, 0, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE,"cmd busy")
        }
    }
}
