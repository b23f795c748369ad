/*
 * Imports a mesh network from parsed storage, exports the current mesh as JSON text, and writes a
 * given mesh to a JSON file. Import first chooses a base MeshInfo, lets MeshStorageService merge
 * the storage into it, then validates the result. It then persists the result, hands it to the
 * mesh service and records it in the config DAO, in that order. The BaseHelper hooks are empty, so
 * checkInit and release only toggle isInit and log.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorageService
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.util.FileSystem
import java.io.File

object MeshConfigShareHelper : BaseHelper() {

    /**
     * @return true if import success, else false
     */
    fun import(tempStorage: MeshStorage, dupAllow: Boolean = true): Boolean {
        LogHelper.w("MeshStorage name: ${tempStorage.meshName}")
        // A stored config for this name leads to the attached mesh when its name matches,
        // otherwise to the file on disk. With no stored config, or an unreadable file, a new mesh
        // named after the storage with provisioner "Default Provisioner" is used.
        val currentMeshInfo: MeshInfo = if (MeshConfigFileDaoHelper.existMeshConfigWithoutCheck(tempStorage.meshName)) {
            if (MeshCore.getInstance().isAttachMesh && MeshCore.getInstance().getCurrentMeshInfo().name == tempStorage.meshName) {
                LogHelper.i(TAG, "reused current mesh info")
                MeshCore.getInstance().getCurrentMeshInfo()
            } else {
                val meshConfigFilePathWithoutCheck = MeshConfigFileDaoHelper.getMeshConfigFilePathWithoutCheck(tempStorage.meshName)
                val meshInfo = FileSystem.readAsObject(MeshCore.getInstance().getContext(), meshConfigFilePathWithoutCheck)
                if (meshInfo == null) {
                    LogHelper.i(TAG, "cannot read MeshInfo from $meshConfigFilePathWithoutCheck, used default mesh info")
                    MeshInfo.createNewMesh(MeshCore.getInstance().getContext(), tempStorage.meshName, "Default Provisioner")
                } else {
                    LogHelper.i(TAG, "reused MeshInfo from $meshConfigFilePathWithoutCheck")
                    meshInfo as MeshInfo
                }
            }
        } else {
            LogHelper.i(TAG, "no data, used default mesh info")
            MeshInfo.createNewMesh(MeshCore.getInstance().getContext(), tempStorage.meshName, "Default Provisioner")
        }

        // Validity is judged only on the merged result, not on tempStorage itself.
        val importedMeshInfo = MeshStorageService.getInstance().importExternal(tempStorage, currentMeshInfo)
        LogHelper.i(
            TAG, "import mesh: name:${importedMeshInfo.name}, provisionName: ${importedMeshInfo.provisionerName}, " +
                    "sequenceNumber:${importedMeshInfo.sequenceNumber}, localAddress:${importedMeshInfo.localAddress}, " +
                    "UUID:${importedMeshInfo.uuid}," + "provisionerUUID:${importedMeshInfo.provisionerUUID}"
        )
        // Fails before anything is written, so an empty name or provisioner name leaves stored
        // state untouched.
        if (importedMeshInfo.name.isEmpty() || importedMeshInfo.provisionerName.isEmpty()) {
            LogHelper.w(TAG, "empty name")
            return false
        }

        LogHelper.i(TAG, "import network: ${importedMeshInfo.name}")
        // With dupAllow true (the default), an existing config of the same name is overwritten;
        // with false, a name clash fails.
        if (MeshConfigFileDaoHelper.existMeshConfig(importedMeshInfo.name)) {
            if (!dupAllow) {
                LogHelper.w(TAG, "dup network")
                return false
            }
        }

        // The DAO entry is written last, so it is set only if saving and the service calls ran
        // without throwing.
        importedMeshInfo.saveOrUpdate(MeshCore.getInstance().getContext())
        MeshService.getInstance().idle(true)
        MeshServiceHelper.updateMesh(importedMeshInfo)

        // A nonzero ivIndex only logs a warning; the import still returns true.
        if (importedMeshInfo.ivIndex != 0) {
            LogHelper.w(TAG, "!!! ivIndex != 0,  meshInfo:${importedMeshInfo.toString()}")
        }

        MeshConfigFileDaoHelper.setMeshConfig(importedMeshInfo.name, importedMeshInfo.filename)
        return true
    }

    /**
     * Any exception, including one from getCurrentMeshInfo, yields null instead of propagating.
     */
    fun export(): String? {
        return try {
            val currentMeshInfo = MeshCore.getInstance().getCurrentMeshInfo()
            MeshStorageService.getInstance().meshToJsonString(currentMeshInfo)
        } catch (e: Exception) {
            LogHelper.e(TAG, e)
            null
        }
    }

    /**
     * Creates pathStr and its parents when missing. Returns the absolute path of the written file,
     * or null if the directory cannot be made or the export throws.
     */
    fun save(pathStr: String, filename: String, meshInfo: MeshInfo): String? {
        val file = File(pathStr)
        if (!file.exists() && !file.mkdirs()) {
            LogHelper.e(TAG, "mkdirs $pathStr failed")
            return null
        }
        return try {
            MeshStorageService.getInstance().exportMeshToJson(file, filename, meshInfo).absolutePath
        } catch (e: Exception) {
            LogHelper.e(TAG, e)
            null
        }
    }

    override fun onEvent(event: Event<String>) {
    }

    override fun onInit(eventListener: EventListener<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
    }

}
