/*
 * Starts a 60-second device search when invoked, wiring events to a ScanEventHandler that reaches
 * the engine and onCompletion through this callback.
 */
package com.evbenia.meshenginelib

import android.bluetooth.BluetoothDevice
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import java.util.UUID

internal class StartScanCallback(val engine: TLMeshEngine,

                        val onCompletion: (MeshCommand, BluetoothDevice, String, UUID) -> Unit
) : (MeshCommand) -> Pair<MeshState, String> {
    override fun invoke(meshCommand: MeshCommand): Pair<MeshState, String> {
        // first and third arguments keep their defaults
        MeshDeviceSearchHelper.start(
            timeout = 60000L,
            searchEventHandler = ScanEventHandler(this, meshCommand)
        )
        // Success only means the search was requested. Found devices arrive later through
        // engine.onScanResult.
        return Pair(MeshState.ENGINE_SUCCESS, "start successfully")
    }
}
