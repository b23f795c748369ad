/*
 * Sets a component's lightness as a mesh command. The engine converts the server-range value, the
 * component manager sends it, and status replies go to the engine's lightness callback. The
 * returned pair only says whether the request was accepted.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

//Set Brightness Action
internal class SetBrightnessAction(
    private val engine: TLMeshEngine,
    private val componentName: String,
    private val lightness: Int,
    private val onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?
) : (MeshCommand) -> Pair<MeshState, String> {

    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        val result = MeshComponentManager.setLightness(
            componentName,
            engine.convertBrightnessByRangeFromServer(lightness),
            false,
            250,
            0
        ) { state, _, presentLightness, targetLightness, remaining ->
            engine.onLightnessResult(onCompletion, command, state, componentName, targetLightness, presentLightness, remaining)
        }
        return if (result) {
            // With both tracing flags on, success is reported at once, using the unconverted
            // requested value and zero remaining.
            if (engine.isTracingAck && engine.isTracing) {
                engine.onLightnessResult(onCompletion, command, true, componentName, lightness, lightness, 0)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A refused request still notifies the callback, with false and zeroed values.
            engine.onLightnessResult(onCompletion, command, false, componentName, 0, 0, 0)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
