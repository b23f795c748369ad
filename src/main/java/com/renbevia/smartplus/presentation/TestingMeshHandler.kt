/*
 * Saves mesh storage snapshots as JSON files and imports a mesh network from a chosen file.
 * writerFile serializes a MeshStorage with Gson into one shared folder under the app's files
 * directory, working on the IO dispatcher. importTestngMeshStorage reads the file text on IO and
 * hands it to the mesh engine on the main dispatcher. Only when the engine reports success does it
 * upload the same text to the cloud.
 */
package com.renbevia.smartplus.presentation

import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.Gson
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.LogUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TestingMeshHandler {

    val testingMeshName = "TestingMesh"
    val meshStorageFolder =
        File(SmartPlusApplication.appContext.filesDir, "testingMeshStorage")

    suspend fun writerFile(meshStorage: MeshStorage) {
        withContext(Dispatchers.IO) {
            // The folder must exist first, because writeText does not create missing parent
            // directories.
            if (!meshStorageFolder.exists()) {
                meshStorageFolder.mkdir()
            }
            // The file name is meshName_meshUUID, so saving the same mesh again overwrites its
            // earlier file.
            val file = File(meshStorageFolder,
                meshStorage.meshName + "_" + meshStorage.meshUUID)
            val json = Gson().toJson(meshStorage)
            file.writeText(json)
        }
    }

    // Imports the mesh network from the selected file and uploads it once the engine accepted it
    suspend fun importTestngMeshStorage(selectedFile: String?): Any = withContext(Dispatchers.IO) {
        // A null path skips the whole import, and the function still returns Unit.
        selectedFile?.let {
            LogUtil.d("dev_check import mesh storage path: $it")
            val text = File(selectedFile).readText()
            LogUtil.d("dev_check read text from selected file, length: ${text.length}")
            withContext(Dispatchers.Main) {
                MeshEngineManager.shared.mEngine.importNetworkFile(text) { command, status ->
                    if (status == MeshState.ENGINE_SUCCESS.value) {
                        ThinCloudManager.putNetworkFile(
                            "meshNetwork",
                            text,
                            object : ITCManagerCallback {
                                override fun responseError(cmd: String, code: Int, message: String?) {
                                }

                                override fun responseSuccess(cmd: String, obj: Any?) {
                                }
                            })
                    }
                }
            }
        }
        Unit
    }
}
