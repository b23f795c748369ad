package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.LifecycleOwner
import com.evbenia.meshenginelib.apihelper.MeshOTAHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshVersionRequestManager
import java.io.File

/**
 * Firmware upgrade of a bulb already in the mesh, through the mesh library's GATT OTA. Each
 * observer's handlers sit at the same index of the handler lists as the observer in mOTAObservers
 * (a missing handler is kept as a no-op), so removeObserver drops them together. Status handlers
 * get a MeshOTAState value and the progress percent.
 */
class TeLinkEngineOTA : MeshEngineOTA() {

    /**
     * Connects to the provisioned bulb over GATT and reads its firmware version. The connection
     * handlers get OTA_UPGRADE_STATUS_CONNECTED or OTA_UPGRADE_STATUS_DISCONNECTED; after a read,
     * the version receivers get the bulb, the name it advertises (its mesh name if it gives none)
     * and the version bytes.
     */
    override fun connectComponent(componentName: String) {
        val nodeInfo = MeshDeviceManager.getDeviceByName(componentName)
        isConnecting = true
        MeshVersionRequestManager.getDeviceVersion(componentName) { success, version, _, bleName ->
            isConnecting = false
            val state = if (success) MeshOTAState.OTA_UPGRADE_STATUS_CONNECTED else MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED
            mOtaDevConnHandlerList.toList().forEach { it(state.value) }
            if (success && version != null && nodeInfo != null) {
                val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(nodeInfo.macAddress)
                val name = if (bleName.isNullOrEmpty()) componentName else bleName
                mDeviceVersionReceiverList.toList().forEach { it(device, name, version) }
            }
        }
    }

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
