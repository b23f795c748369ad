package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner
import com.evbenia.meshenginelib.apihelper.MeshOTAHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import java.io.File

/**
 * Firmware upgrade of a bulb already in the mesh, through the mesh library's GATT OTA. Each
 * observer's handlers sit at the same index of the handler lists as the observer in mOTAObservers
 * (a missing handler is kept as a no-op), so removeObserver drops them together. Status handlers
 * get a MeshOTAState value and the progress percent.
 */
class TeLinkEngineOTA : MeshEngineOTA() {

    override fun startOtaUpgrade(componentName: String, fileName: String, bleName: String) {
        val nodeInfo = MeshDeviceManager.getDeviceByName(componentName)
        if (nodeInfo == null) {
            dispatchStatus(MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED, 0)
            return
        }
        updateNode = componentName
        MeshOTAHelper.startOta(nodeInfo, File(fileName).readBytes()) { type, progress ->
            when (type) {
                MeshOTAHelper.EventType.PROGRESS -> dispatchStatus(MeshOTAState.OTA_UPGRADE_STATUS_IN_PROGRESS, progress)
                MeshOTAHelper.EventType.SUCCESS -> dispatchStatus(MeshOTAState.OTA_UPGRADE_STATUS_COMPLETED, 100)
                MeshOTAHelper.EventType.FAILED -> dispatchStatus(MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED, progress)
            }
        }
    }

    override fun stopOtaUpgrade() {
        MeshOTAHelper.stopOta()
        updateNode = ""
    }

    override fun observeOTAChanged(
        observer: LifecycleOwner,
        otaUpgradeStatusHandler: ((Int, Int) -> Unit)?,
        deviceVersionReceiver: ((android.bluetooth.BluetoothDevice, String, ByteArray) -> Unit)?,
        otaDeviceConnectionHandler: ((Int) -> Unit)?,
    ) {
        mOTAObservers = mOTAObservers + observer
        mOtaUpgradeStatusHandlerList.add(otaUpgradeStatusHandler ?: { _, _ -> })
        mDeviceVersionReceiverList.add(deviceVersionReceiver ?: { _, _, _ -> })
        mOtaDevConnHandlerList.add(otaDeviceConnectionHandler ?: { })
    }

    override fun removeObserver(targetObject: LifecycleOwner) {
        val index = mOTAObservers.indexOf(targetObject)
        if (index < 0) return
        mOTAObservers = mOTAObservers.filterIndexed { i, _ -> i != index }
        mOtaUpgradeStatusHandlerList.removeAt(index)
        mDeviceVersionReceiverList.removeAt(index)
        mOtaDevConnHandlerList.removeAt(index)
    }

    private fun dispatchStatus(state: MeshOTAState, progress: Int) {
        mOtaUpgradeStatusHandlerList.toList().forEach { it(state.value, progress) }
    }

    companion object {
        val shared: TeLinkEngineOTA by lazy { TeLinkEngineOTA() }
    }
}
