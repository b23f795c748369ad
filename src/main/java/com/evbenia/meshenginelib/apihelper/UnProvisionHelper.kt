/*
 * Classifies a scanned advertising device by its scan record and returns a DualDevice with a type
 * and device UUID, or null when the device is rejected. The service UUID list is checked first:
 * the provision service yields an unprovisioned mesh device and the proxy service rejects the
 * device. Only when neither service matched is manufacturer data under id 0x4C parsed into a
 * paired or unpaired HK device.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.ParcelUuid

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkotabase.DeviceScanRecord
import com.evbenia.meshenginelib.telinkotabase.DeviceType
import com.evbenia.meshenginelib.telinkotabase.DualDevice
import com.telink.ble.mesh.entity.AdvertisingDevice
import com.telink.ota.util.Arrays

object UnProvisionHelper {
    private val PROVISION_SERVICE_UUID = ParcelUuid.fromString("00001827-0000-1000-8000-00805f9b34fb")
    private val PROXY_SERVICE_UUID = ParcelUuid.fromString("00001828-0000-1000-8000-00805f9b34fb")

    /**
     * 检测设备是否正确
     */
    fun validateDevice(advertisingDevice: AdvertisingDevice): DualDevice? {
        val device = advertisingDevice.device
        val rssi = advertisingDevice.rssi
        val scanRecord = advertisingDevice.scanRecord
        val record = DeviceScanRecord.parseFromBytes(scanRecord)
        val serviceUuids = record.serviceUuids
        if (serviceUuids != null) {
            // Checked before the proxy service, so a record listing both services is treated as
            // unprovisioned.
            if (serviceUuids.contains(PROVISION_SERVICE_UUID)) { //Unprovisioned
                val dualDevice = DualDevice(device, rssi, scanRecord)
                dualDevice.deviceType = DeviceType.MESH_UNPROVISIONED.type
                val data = record.getServiceData(PROVISION_SERVICE_UUID)
                // Service data shorter than 16 bytes cannot hold the UUID, so the device is
                // dropped even though it advertises the provision service.
                if (data == null || data.size < 16) {
                    LogHelper.d(MeshDeviceSearchHelper.TAG, "invalid provision service data: " + device.name)
                    return null
                }
                val uuid = ByteArray(16)
                System.arraycopy(data, 0, uuid, 0, 16)
                dualDevice.deviceUUID = uuid
                LogHelper.d(MeshDeviceSearchHelper.TAG, "MESH_UNPROVISIONED: " + device.name)
                return dualDevice
            } else if (serviceUuids.contains(PROXY_SERVICE_UUID)) { //已经被配对，不需要再配对了
                LogHelper.d(MeshDeviceSearchHelper.TAG, "MESH_PROVISIONED： " + device.name)
                return null
            }
        }
        // Reached when the record has no service UUID list or lists neither service.
        val data = record.getManufacturerSpecificData(0x4C)
        if (data != null && data.size >= 15) { //解析HK蓝牙
            // Byte 2 equal to zero marks HK_PAIRED and any other value marks HK_UNPAIRED; for
            // example, 0x00 gives HK_PAIRED and 0x01 gives HK_UNPAIRED.
            val shouldResetDevice = data[2].toInt() == 0
            val uuid = ByteArray(16)
            // Only six bytes, data[3] through data[8], are copied, so the last ten bytes of the
            // 16-byte UUID stay zero.
            System.arraycopy(data, 3, uuid, 0, 6)
            LogHelper.d(MeshDeviceSearchHelper.TAG, "manufacture data: " + Arrays.bytesToHexString(data, ":"))
            val dualDevice = DualDevice(device, rssi, scanRecord)
            dualDevice.deviceType =
                (if (shouldResetDevice) DeviceType.HK_PAIRED else DeviceType.HK_UNPAIRED).type
            dualDevice.deviceUUID = uuid
            LogHelper.d(MeshDeviceSearchHelper.TAG, "device uuid data: " + Arrays.bytesToHexString(uuid, ":"))
            if (shouldResetDevice) {
                LogHelper.d(MeshDeviceSearchHelper.TAG, "HK_PAIRED: " + device.name)
            } else {
                LogHelper.d(MeshDeviceSearchHelper.TAG, "HK_UNPAIRED: " + device.name)
            }
            return dualDevice
        }
        return null
    }
}
