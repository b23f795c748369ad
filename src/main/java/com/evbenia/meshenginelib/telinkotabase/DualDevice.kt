package com.evbenia.meshenginelib.telinkotabase

import android.bluetooth.BluetoothDevice

/**
 * A scanned device that can be provisioned or updated: a mesh device or a HomeKit device, with its
 * device UUID as UnProvisionHelper read it from the advertising record.
 */
class DualDevice(val device: BluetoothDevice, val rssi: Int, val scanRecord: ByteArray) {
    /** A DeviceType's type. */
    var deviceType = 0
    var deviceUUID: ByteArray? = null
}
