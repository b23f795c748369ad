/*
 * Runnable that passes an opcode and the numeric value of a mesh state to the network-changed
 * handler, if one is set.
 */
package com.renbevia.smartplus.meshmanagement

class TLMeshEngineNetworkStatusRunnable(private val handlers: MeshEngineChangeHandlers, private val opcode: String, private val status: MeshState) : Runnable {
    override fun run() {
        handlers.networkChangedHandler?.invoke(opcode, status.value)
    }
}
