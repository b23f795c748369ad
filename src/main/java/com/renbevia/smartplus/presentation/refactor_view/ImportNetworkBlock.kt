package com.renbevia.smartplus.presentation.refactor_view

import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.Gson
import com.renbevia.smartplus.presentation.TestingMeshHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps a copy of the exported network (its JSON) in TestingMeshHandler's storage folder, in
 * scope, while the engine switch deletes the network from the engine it leaves.
 */
fun importNetworkBlock(scope: CoroutineScope, networkJson: String) {
    scope.launch {
        TestingMeshHandler.writerFile(Gson().fromJson(networkJson, MeshStorage::class.java))
    }
}
