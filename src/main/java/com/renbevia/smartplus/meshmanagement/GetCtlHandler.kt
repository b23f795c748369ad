package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

/**
 * Lambda statement that gets triggered by the getCtl() as part of the chain-of-events
 *  for a regular CTL request...
 * It basically expects the result to be the CTL values...
 */

internal class GetCtlHandler (private val engine : TLMeshEngine, private val componentName: String,
                                     private val onCompletion: ((MeshCommand, Int, String, presentLightness: Int, presentTemperature: Int, targetLightness:Int, targetTemperature:Int, remainingTime:Int) -> Unit)?)
    : ((MeshCommand) -> Pair<MeshState, String>) {
    override fun invoke(meshCommand: MeshCommand): Pair<MeshState, String> {
        return run {
            // The library gives the lightness pair before the temperature pair, while onCtlResult
            // takes both present values before both targets. The present lightness goes back to
            // the app's range, as getBrightness gives it.
            if (MeshComponentManager.getCTL(componentName)
                { success, _, presentLightness, targetLightness, presentTemp, targetTemp, remainingTime ->
                                engine.onCtlResult(onCompletion,
                                        meshCommand,
                                        success,
                                        componentName,
                                        engine.convertBrightnessByRangeFromServer(presentLightness, true),
                                        presentTemp, targetLightness,  targetTemp, remainingTime)}) {
                Pair(MeshState.ENGINE_SUCCESS, "start successfully")
            } else {
                // The request could not be started, so the caller gets an immediate failure with
                // all values set to zero.
                engine.onCtlResult(
                    onCompletion,
                    meshCommand,
                    false,
                    componentName,
                    0,
                    0,
                    0,
                    0,
                    0
                )
                Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
            }
        }
    }
}
