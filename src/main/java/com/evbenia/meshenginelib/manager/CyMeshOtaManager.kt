/*
 * Starts or stops a firmware update for a named mesh node by handing the device to
 * CyMeshOtaHelper. An unknown name is reported through onFailed with the name, and is silently
 * dropped when no callback is given.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.TagObject
import com.evbenia.meshenginelib.apihelper.CyMeshOtaHelper
import com.evbenia.meshenginelib.apihelper.ICyMeshDataEncryptionDecryption
import com.evbenia.meshenginelib.apihelper.OnOtaEventCallback

object CyMeshOtaManager: TagObject() {
    fun startOta(name: String,
                 fwData: ByteArray,
                 iCyMeshDataEncryptionDecryption: ICyMeshDataEncryptionDecryption,
                 onOtaEventCallback: OnOtaEventCallback?) {
        if(MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)!!
            CyMeshOtaHelper.startOta(device, fwData, iCyMeshDataEncryptionDecryption, onOtaEventCallback)
        } else {
            onOtaEventCallback?.onFailed("unknown device: $name")
        }
    }

    fun stopOta() {
        CyMeshOtaHelper.stopOta()
    }
}
