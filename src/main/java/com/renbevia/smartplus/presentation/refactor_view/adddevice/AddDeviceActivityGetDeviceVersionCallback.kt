/*
 * Handles the GATT read of a device's firmware version while adding it. A null value, a timeout or
 * an error shows the activity's cancel popup. A value tagged readVersion is decoded and passed
 * with the BLE name to deviceOtaOrProvision. For names containing "T-" the bytes are read as text,
 * and a version starting with "34." shows the incompatible-firmware dialog instead of continuing.
 * Other names use the utility byte converter.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.telink.ble.mesh.core.ble.GattRequest

class AddDeviceActivityGetDeviceVersionCallback(private val activity: AddDeviceActivity,private val bleName: String) :
    GattRequest.Callback {

    override fun success(request: GattRequest?, value: Any?) {
        if (value == null) {
            activity.showPopCancel()
        } else {
            val bytes = value as ByteArray
            // A non-null value implies a request here. Results with any other tag are ignored.
            if ("readVersion" == request!!.tag) {
                val version: String
                if (bleName.contains("T-")) {
                    // Strip leading and trailing control characters from the raw version text
                    version = String(bytes).trim { it < ' ' }
                    LogUtil.d("读取到的版本号:" + String(bytes).trim { it < ' ' })
                    // For example "34.2" stops here, while "35.0" carries on to
                    // deviceOtaOrProvision.
                    if (version.startsWith("34.")) {
                        // launchWhenResumed holds the dialog until the activity is resumed.
                        activity.lifecycleScope.launchWhenResumed {
                            activity.showIncompatibleFirmwareDialog()
                        }
                        return
                    }
                } else {
                    version = Utility.convertversionBytestoString(bytes)
                    LogUtil.d("读取到的版本号:" + Utility.convertversionBytestoString(bytes))
                }
                activity.deviceOtaOrProvision(bleName,version)
            }
        }
    }

    override fun timeout(request: GattRequest?): Boolean {
        activity.showPopCancel()
        return false
    }

    override fun error(request: GattRequest?, errorMsg: String?) {
        activity.showPopCancel()
    }
}
