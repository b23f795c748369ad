/*
 * A BLE scan callback that accepts a scan status and a device that may be null, and ignores both.
 */
package com.renbevia.smartplus.meshmanagement

import com.renbevia.smartplus.telinkutility.LEDBleDevice

internal object CypressEngineBLEAssistantDeviceHandler :
    (MeshEngineBLEAssistant.BleScanStatus, LEDBleDevice?) -> Unit {
    override operator fun invoke(
        bleScanStatus: MeshEngineBLEAssistant.BleScanStatus,
        ledBleDevice: LEDBleDevice?
    ) {
    }
}
