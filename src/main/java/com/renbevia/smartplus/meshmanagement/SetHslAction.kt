/*
 * Sets a component's hue, saturation and lightness as a mesh command, and only lightness is
 * converted from the server range. Status replies reach the engine's HSL callback with the
 * reported h, s and l. The returned pair only says whether the request was accepted.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshComponentManager

//Set Hsl Action
internal class SetHslAction(
    private val engine: TLMeshEngine,
    private val componentName: String,
    private val color: Int,
    private val sat: Int,
    private val lightness: Int,
    private val onCompletion: ((MeshCommand, Int, String, Int, Int, Int) -> Unit)?
) : (MeshCommand) -> Pair<MeshState, String> {

    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        val result = MeshComponentManager.setHSL(
            componentName,
            color,
            sat,
            engine.convertBrightnessByRangeFromServer(lightness),
            false,
            250,
            0
        ) { state, _, h, s, l, _ ->
            engine.onHslResult(onCompletion, command, state, componentName, h, s, l)
        }
        return if (result) {
            if (engine.isTracingAck && engine.isTracing) {
                // With both tracing flags on, the requested values are echoed to the callback at
                // once.
                engine.onHslResult(onCompletion, command, true, componentName, color, sat, lightness)
            }
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // A refusal reports false alongside the requested values.
            engine.onHslResult(onCompletion, command, false, componentName, color, sat, lightness)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "cmd busy")
        }
    }
}
