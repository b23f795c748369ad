package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.UnProvisionHelper
import com.evbenia.meshenginelib.manager.OnUnProvisionOtaCallback
import com.evbenia.meshenginelib.manager.UnProvisionOtaManager
import com.evbenia.meshenginelib.telinkotabase.DeviceType
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.LogUtil
import com.telink.ota.fundation.StatusCode
import java.io.File

/**
 * The Telink side of MeshEngineBLEManager: scans through the mesh library for bulbs not yet in a
 * mesh (mesh-unprovisioned and HomeKit ones) and reports each to the observers as an LEDBleDevice;
 * upgrades such a bulb's firmware through UnProvisionOtaManager, reporting progress and the end
 * to the observers. A lost connection during the upgrade also calls the observers' dialog handler
 * before the error.
 */
class TeLinkEngineBLEAssistant : MeshEngineBLEAssistant() {

    private class Observer(
        val owner: LifecycleOwner,
        val onDeviceFound: ((BleScanStatus, LEDBleDevice) -> Unit)?,
        val upgradeStatusHandler: ((BLEOTAStatus, Int, StatusCode) -> Unit)?,
        val dialogMessageHandler: (() -> Unit)?
    )

    private val observers = mutableListOf<Observer>()

    override fun observeAssistantChanged(
        targetObject: LifecycleOwner,
        onDeviceFound: ((status: BleScanStatus, device: LEDBleDevice) -> Unit)?,
        upgradeStatusHandler: ((status: BLEOTAStatus, percent: Int, code: StatusCode) -> Unit)?,
        dialogMessageHandler: (() -> Unit)?
    ) {
        observers.add(Observer(targetObject, onDeviceFound, upgradeStatusHandler, dialogMessageHandler))
    }

    override fun removeObserver(targetObject: LifecycleOwner) {
        observers.removeAll { it.owner == targetObject }
    }

    override fun startScan() {
        MeshDeviceSearchHelper.start { type, advertisingDevice, uuid ->
            if (type != MeshDeviceSearchHelper.EventType.ON_FOUND || advertisingDevice == null) return@start
            val dualDevice = UnProvisionHelper.validateDevice(advertisingDevice) ?: return@start
            val deviceType = when (dualDevice.deviceType) {
                DeviceType.MESH_UNPROVISIONED.type -> BLEDeviceType.MESH_UNPROVISIONED
                DeviceType.HK_PAIRED.type -> BLEDeviceType.HOME_KIT_PROVISIONED
                else -> BLEDeviceType.HOME_KIT_UNPROVISIONED
            }
            val device = advertisingDevice.device
            val ledBleDevice = LEDBleDevice(
                deviceName = device.name ?: device.address,
                uuid = uuid,
                uuidByte = dualDevice.deviceUUID,
                macAddress = device.address,
                deviceType = deviceType,
                deviceCategory = BLEDeviceCategory.TELINK,
                device = device
            )
            observers.toList().forEach { it.onDeviceFound?.invoke(BleScanStatus.IN_SUCCESS, ledBleDevice) }
        }
    }

    override fun stopScan(needToAutoScan: Boolean?) {
        MeshDeviceSearchHelper.stop(needToAutoScan)
    }

    /**
     * fileName is the downloaded firmware file; versionCode, when given, is the version the bulb
     * must report before the upgrade goes on. The bulb must have been found by the current scans.
     */
    override fun startOTAUpgrade(fileName: String, ledBleDevice: LEDBleDevice, versionCode: ByteArray?) {
        val firmware = File(fileName).readBytes()
        UnProvisionOtaManager.startOta(ledBleDevice.uuid!!, firmware, versionCode, object : OnUnProvisionOtaCallback {
            override fun onProgress(progress: Int) {
                dispatchOtaStatus(BLEOTAStatus.IN_PROGRESS, progress, StatusCode.SUCCESS)
            }

            override fun onStart(deviceVersion: String, cloudVersion: String) {
                LogUtil.d("OTA of ${ledBleDevice.deviceName} from $deviceVersion to $cloudVersion")
            }

            override fun onEnd(success: Boolean, msg: StatusCode?) {
                val code = msg ?: StatusCode.UNKNOWN_DEVICE
                if (code == StatusCode.FAIL_UNCONNECTED) {
                    observers.toList().forEach { it.dialogMessageHandler?.invoke() }
                }
                if (success) {
                    dispatchOtaStatus(BLEOTAStatus.IN_SUCCESS, 100, code)
                } else {
                    dispatchOtaStatus(BLEOTAStatus.IN_ERROR, 0, code)
                }
            }
        })
    }

    override fun stopOTAUpgrade() {
        UnProvisionOtaManager.stopOta()
    }

    private fun dispatchOtaStatus(status: BLEOTAStatus, percent: Int, code: StatusCode) {
        observers.toList().forEach { it.upgradeStatusHandler?.invoke(status, percent, code) }
    }

    companion object {
        val shared: TeLinkEngineBLEAssistant by lazy { TeLinkEngineBLEAssistant() }
    }
}
