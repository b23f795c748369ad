package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.TagObject
import com.evbenia.meshenginelib.apihelper.MeshVersionRequestHelper

object MeshVersionRequestManager: TagObject() {

    fun getDeviceVersion(name: String, callbackHandler: ((success: Boolean, deviceVersion: ByteArray?, err: String?, bleName: String?) -> Unit)?) {
        // An unknown name is reported through the callback, with the reason as err. Nothing
        // happens if there is no callback.
        if (MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)!!

            MeshVersionRequestHelper.getDeviceVersion(device, callbackHandler)

        } else {
            if (callbackHandler != null) {
                callbackHandler(false, null, "unknown device: $name", "")
            }

        }
    }

}
