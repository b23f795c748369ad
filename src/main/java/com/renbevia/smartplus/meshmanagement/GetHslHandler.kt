package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

/**
 * Lambda statement that gets triggered by the getHSL() as part of the chain-of-events
 *  for a regular HSL request...
 * It basically expects the result to be the HSL values...
 */

internal class GetHslHandler (private val engine : TLMeshEngine, private val componentName: String,
                              private val onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?)
    : ((MeshCommand) -> Pair<MeshState, String>) {
    override fun invoke(meshCommand: MeshCommand): Pair<MeshState, String> {
        // Only hue, saturation and lightness are forwarded, the lightness back in the app's range
        // as getBrightness gives it; the node info and the remaining time are ignored. A false
        // return means the request was not started.
        return if (MeshComponentManager.getHSL(componentName) { success, _, hue, sat, lightness, _ ->
                    engine.onHslResult(onCompletion,
                            meshCommand,
                            success,
                            componentName,
                            hue, sat, engine.convertBrightnessByRangeFromServer(lightness, true))})
            Pair(MeshState.ENGINE_SUCCESS,"start successfully")
        else {
            // When the request is busy, the caller is failed immediately with zeros for all three
            // colour values.
            engine.onHslResult(onCompletion, meshCommand, false, componentName, 0, 0, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE,"cmd busy")
        }
    }
}
