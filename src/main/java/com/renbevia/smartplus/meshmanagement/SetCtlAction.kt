/*
 * Sets a component's lightness and color temperature as a mesh command. Lightness is converted
 * from the server range while temp is sent as given, and each status reply is forwarded to the
 * engine's CTL callback. The returned pair only reports whether the request was accepted.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

//Set Ctl Action
internal class SetCtlAction(
    private val engine: TLMeshEngine,
    private val componentName: String,
    private val lightness: Int,
    private val temp: Int,
    private val onCompletion: ((MeshCommand, Int, String, Int, Int, Int, Int, Int) -> Unit)?
) : (MeshCommand) -> Pair<MeshState, String> {

    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        val result = MeshComponentManager.setCTL(
            componentName,
            engine.convertBrightnessByRangeFromServer(lightness),
            temp,
            0,
            false,
            250,
            0
        ) { state, _, presentLightness, targetLightness, presentTemp, targetTemp, remaining ->
            engine.onCtlResult(onCompletion, command, state, componentName, presentLightness, presentTemp, targetLightness, targetTemp, remaining)
        }
        return if (result) {
            // With both tracing flags on, the requested values are reported at once as both
            // present and target, with zero remaining.
            if (engine.isTracingAck && engine.isTracing) {
                engine.onCtlResult(onCompletion, command, true, componentName, lightness, temp, lightness, temp, 0)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A refusal reports false with all values zeroed.
            engine.onCtlResult(onCompletion, command, false, componentName, 0, 0, 0, 0, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
