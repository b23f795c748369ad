package com.renbevia.smartplus.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * What BleWrapper reports to the screen that holds it: the scan results, and whether Bluetooth is
 * on or off.
 */
interface BleWrapperUiCallbacks {

    /**
     * Results of BleWrapper.startScanning; each single scan result reaches at most one of the
     * three found callbacks.
     */
    interface BleScanCallback {
        fun onBleDeviceFound(device: BluetoothDevice, deviceName: String)
        fun onBleDevicesBatchResult(devices: List<BluetoothDevice>)
        fun onMeshDeviceFound(uuid: UUID, deviceName: String, device: BluetoothDevice)
        fun onProvisionedDeviceFound(deviceName: String)
        fun onScanFailed()
    }

    /**
     * Bluetooth switched fully on or fully off, as the state receiver or disableBluetooth tell it.
     */
    interface InitializationCallback {
        fun onBleEnabled()
        fun onBleDisabled()
    }
}
