/*
 * Starts a BLE mesh device search as a command and returns success right away. Discovered devices
 * arrive later through the search callback, which forwards each one to the engine's scan-result
 * handler. End and timeout events are only logged, and any other event type is ignored.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import android.bluetooth.BluetoothDevice
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

/**
 * Action that starts a BLE mesh device scan.
 */
internal class StartScanAction(
    private val engine: TLMeshEngine,
    private val onCompletion: ((MeshCommand, BluetoothDevice, String, UUID) -> Unit)?
) : (MeshCommand) -> Pair<MeshState, String> {

    override fun invoke(command: MeshCommand): Pair<MeshState, String> {
        FileWrite.getInstance().save("start scan", FileWrite.Level.INFO)

        MeshDeviceSearchHelper.start(timeout = 30 * 1000L) { type, scanResult, uuid ->
            when (type) {
                MeshDeviceSearchHelper.EventType.ON_END -> {
                    LogHelper.i(TLMeshEngine.TAG, "scan end")
                }

                MeshDeviceSearchHelper.EventType.ON_FOUND -> {
                    // A found event must carry a scan result and a UUID, because a null in either
                    // throws here or in the handler call below.
                    val device = scanResult!!.device
                    // Devices without an advertised name are reported by their address.
                    val name = if (device.name == null) device.address else device.name
                    LogHelper.i(TLMeshEngine.TAG, "Found $name, $uuid")
                    engine.onScanResult(onCompletion, command, device, name, uuid!!)
                }

                MeshDeviceSearchHelper.EventType.ON_TIMEOUT -> {
                    LogHelper.i(TLMeshEngine.TAG, "scan timeout")
                }

                else -> {
                }
            }
        }

        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
