/*
 * Converts one result map from the mesh engine into a call to the command-state handler, run as a
 * Runnable. The first key found among "status", "content", "list" and "isTracing" decides which
 * typed value is paired with the command.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.renbevia.smartplus.utils.LogUtil

class TLMeshEngineCmdStatusRunnable(private val result: Map<String, Any?>, private val handlers: MeshEngineChangeHandlers, private val resultCommand: MeshCommand) : Runnable {
    override fun run() {

        // Key order matters: a map holding both "status" and "content" reports only the status.
        // Each cast throws if the value has a different type or is null.
        if (result.containsKey("status")) {
            LogUtil.e("status other")
            // The handler is nullable, so the result is dropped silently when none is set.
            handlers.cmdStateChangedHandler?.invoke(resultCommand.str, Pair(resultCommand, result["status"] as Int))
        } else if (result.containsKey("content")) {
            handlers.cmdStateChangedHandler?.invoke(resultCommand.str, Pair(resultCommand, result["content"] as String))
        } else if (result.containsKey("list")) {
            handlers.cmdStateChangedHandler?.invoke(resultCommand.str, Pair(resultCommand, result["list"] as List<*>))
        } else if (result.containsKey("isTracing")) {
            handlers.cmdStateChangedHandler?.invoke(resultCommand.str, Pair(resultCommand, result["isTracing"] as Boolean))
        } else if (result.containsKey("name") && result.containsKey("uuid")) {
        }
    }
}
