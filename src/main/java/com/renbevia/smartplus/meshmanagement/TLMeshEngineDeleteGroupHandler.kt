/*
 * Starts deleting a named group and returns a state and message to the caller. Once deletion
 * starts, per-node resets and the final outcome arrive later through the two callbacks passed in.
 * If deletion cannot start, the error is reported straight away.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.renbevia.smartplus.utils.logfile.FileWrite

class TLMeshEngineDeleteGroupHandler(private val engine: TLMeshEngine, private val groupName: String, private val onCompletion: ((MeshCommand, Int) -> Unit)?) : (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(command: MeshCommand): Pair<MeshState, String> {

        FileWrite.getInstance().save("del group ->$groupName", FileWrite.Level.DEBUG)
        return if (MeshGroupManager.deleteGroup(groupName, TLMeshEngineDeleteGroupResetCallback(engine), TLMeshEngineDeleteGroupResultCallback(engine, onCompletion, command))) {
            Pair(MeshState.ENGINE_SUCCESS, "start successfully")
        } else {
            // Reported before returning, so the caller's onCompletion still fires on a refused
            // start.
            engine.onCmdStatusResult(onCompletion, command, MeshState.ENGINE_ERR_INVALID_STATE)
            Pair(MeshState.ENGINE_ERR_INVALID_STATE, "start failed")
        }
    }
}
