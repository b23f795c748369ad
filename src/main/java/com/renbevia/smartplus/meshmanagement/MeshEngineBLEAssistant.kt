/*
 * Defines the callback shape that BLE helpers expose for scanning, observing and OTA firmware
 * upgrades, with open methods that subclasses override. The enums carry the numeric or string
 * codes for scan results, device provisioning types, device vendors and OTA progress. Observers
 * are registered and removed per LifecycleOwner.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.telink.ota.fundation.StatusCode

// No-op base implementation; every function here does nothing
open class MeshEngineBLEAssistant {

    var updateJson: String? = "{}"

    /**
     * Every callback is optional and defaults to null. Scan results report a BleScanStatus with
     * the device, and upgrades report a BLEOTAStatus, a percent and a StatusCode.
     */
    open fun observeAssistantChanged(targetObject: LifecycleOwner, onDeviceFound: ((status: MeshEngineBLEAssistant.BleScanStatus, device: LEDBleDevice) -> Unit)? = null,
                                     upgradeStatusHandler: ((status: MeshEngineBLEAssistant.BLEOTAStatus, percent: Int, code: StatusCode) -> Unit)? = null,
                                     dialogMessageHandler: (() -> Unit)? = null) {}

    enum class BleScanStatus(val value: Int) {
        IN_SUCCESS(0),
        IN_ERROR(1),
    }


    open fun startScan() {

    }

    open fun removeObserver(targetObject: LifecycleOwner) {}

    /**
     * The flag is nullable and defaults to true.
     */
    open fun stopScan(needToAutoScan: Boolean? = true) {}

    enum class BLEDeviceType(val value: Int) {
        MESH_UNPROVISIONED(0),
        MESH_PROVISIONED(1),
        HOME_KIT_UNPROVISIONED(2),
        HOME_KIT_PROVISIONED(3),
        GOOGLE_UNPROVISIONED(4),
        GOOGLE_PROVISIONED(5),
    }

    enum class BLEDeviceCategory(val value: String) {
        RENBEVIA("renbevia"),
        CYPRESS("cypress"),
        TELINK("telink")
    }

    /**
     * The values run opposite to declaration order, with IN_ERROR as 0 and IN_SUCCESS as 2, so
     * mappings must use value, not ordinal.
     */
    enum class BLEOTAStatus(val value: Int) {
        IN_SUCCESS(2),
        IN_PROGRESS(1),
        IN_ERROR(0)
    }

    /**
     * versionCode may be null.
     */
    open fun startOTAUpgrade(fileName:String, ledBleDevice: LEDBleDevice, versionCode: ByteArray?) {

    }

    open fun stopOTAUpgrade() {

    }
}
