/*
 * Base OTA engine whose five methods are all empty, so any real upgrade, connection or observation
 * comes from a subclass overriding them. The three handler lists match observeOTAChanged's
 * callback types, while isConnecting, updateNode and shouldConnectNode are plain mutable state
 * that nothing here reads.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LifecycleOwner

open class MeshEngineOTA {
    var mOtaUpgradeStatusHandlerList = mutableListOf<(Int, Int) -> Unit>()

    var mDeviceVersionReceiverList =
        mutableListOf<(BluetoothDevice, String, ByteArray) -> Unit>()

    var mOtaDevConnHandlerList = mutableListOf<(Int) -> Unit>()
    /**
     * Typed as a read-only List though built from a mutable one, so adding requires reassigning
     * it.
     */
    var mOTAObservers: List<LifecycleOwner> = mutableListOf()
    var isConnecting: Boolean = false
    var updateNode: String = ""
    var shouldConnectNode: Boolean = false

    open fun connectComponent(componentName: String) {
    }

    open fun stopOtaUpgrade() {
    }

    open fun startOtaUpgrade(
        componentName: String,
        fileName: String,
        bleName: String = ""
    ) {
    }


    open fun observeOTAChanged(
        observer: LifecycleOwner,
        otaUpgradeStatusHandler: ((Int, Int) -> Unit)? = null,
        deviceVersionReceiver: ((BluetoothDevice, String, ByteArray) -> Unit)? = null,
        otaDeviceConnectionHandler: ((Int) -> Unit)? = null,
    ) {
    }

    open fun removeObserver(targetObject: LifecycleOwner) {
    }
}
