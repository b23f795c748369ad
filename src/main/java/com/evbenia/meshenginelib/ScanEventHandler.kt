/*
 * Receives search events from MeshDeviceSearchHelper and passes each found device to the engine,
 * using the StartScanCallback that created this handler. Timeout and end events are only logged,
 * and other types are ignored.
 */
package com.evbenia.meshenginelib

import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.telink.ble.mesh.entity.AdvertisingDevice
import java.util.UUID

internal class ScanEventHandler(private val scanCallback: StartScanCallback, private val command: MeshCommand): (MeshDeviceSearchHelper.EventType, AdvertisingDevice?, UUID?) -> Unit {
    override fun invoke(type: MeshDeviceSearchHelper.EventType, device: AdvertisingDevice?, uuid: UUID?) {
        when (type) {
            MeshDeviceSearchHelper.EventType.ON_FOUND -> {
                // ON_FOUND asserts device and uuid non-null, so a null throws
                // NullPointerException. The name falls back to the Bluetooth address when the
                // device reports none.
                val deviceName =  if(null == device!!.device.name) {
                   device.device.address
                }else {
                   device.device.name
                }
                LogHelper.i(TLMeshEngine.TAG,"Found " + deviceName + ", " + uuid)
                // Hands the engine the caller's onCompletion, the command, the BluetoothDevice,
                // the chosen name and the uuid.
                scanCallback.engine.onScanResult(scanCallback.onCompletion, command, device.device, deviceName, uuid!!)
            }
            MeshDeviceSearchHelper.EventType.ON_TIMEOUT -> LogHelper.i(TLMeshEngine.TAG, "scan timeout")
            MeshDeviceSearchHelper.EventType.ON_END -> LogHelper.i(TLMeshEngine.TAG, "scan end")
            else -> {

            }
        }
    }
}
