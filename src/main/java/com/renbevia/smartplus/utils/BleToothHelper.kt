package com.renbevia.smartplus.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import androidx.lifecycle.MutableLiveData
import java.util.UUID

/**
 * Bluetooth GATT helpers for reading a bulb's firmware version outside the mesh (ReadDeviceVersion).
 */
object BleToothHelper {
    /** The last version read: (success, device name, version). */
    val mDeviceVersion: MutableLiveData<Triple<Boolean, String, String>> by lazy {
        MutableLiveData<Triple<Boolean, String, String>>()
    }

    /**
     * Starts reading the characteristic; the value arrives in the gatt callback's
     * onCharacteristicRead. False when the device lacks the service or characteristic, or the
     * read could not start.
     */
    @SuppressLint("MissingPermission")
    fun readCharacteristic(gatt: BluetoothGatt, serviceUUID: UUID, characteristicUUID: UUID): Boolean {
        val characteristic = gatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)
            ?: return false
        return gatt.readCharacteristic(characteristic)
    }
}
