/*
 * Wraps one scan result so it can run later, handing the device, name and UUID to the scan-changed
 * handler if one is set.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import java.util.UUID

internal class DispatchScanStatusRunnable (val handlers: MeshEngineChangeHandlers, val device: BluetoothDevice, val name: String, val uuid: UUID) : Runnable {
    override fun run() {
        handlers.scanChangedHandler?.invoke(device, name, uuid)
    }

}
