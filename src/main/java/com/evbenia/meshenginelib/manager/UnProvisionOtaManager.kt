/*
 * Runs a firmware update over BLE on a mesh device that has not been provisioned yet. startOta
 * looks up the advertised device by UUID, validates it, stores the firmware and optional
 * version-read settings in shared fields, then connects. On connection, the device callback calls
 * handlerOta, which picks the OTA service by device type, derives a mic by AES over the device
 * UUID and starts the transfer. Progress, start and end events are posted through eHandler to the
 * one stored callback. Posting an end also clears all shared state. onInit must run before
 * startOta, since otaDevice is created there.
 */
package com.evbenia.meshenginelib.manager

import android.bluetooth.BluetoothProfile
import android.os.Handler

import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.UnProvisionHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkotabase.DeviceType
import com.evbenia.meshenginelib.telinkotabase.DualDevice
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.entity.AdvertisingDevice
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ota.ble.Device
import com.telink.ota.ble.UuidInfo
import com.telink.ota.fundation.OtaSetting
import com.telink.ota.fundation.StatusCode
import com.telink.ota.fundation.VersionSetting
import com.telink.ota.util.Arrays

import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object UnProvisionOtaManager : BaseHelper() {

    // OTA 校验用的 KEY，需替换为实际的 16 字节值
    private val OTA_KEY = ByteArray(16)

    /**
     * Only one callback is held at a time, so a second startOta replaces the first caller's
     * callback.
     */
    private var onUnProvisionOtaCallback: OnUnProvisionOtaCallback? = null //OTA回调

    /**
     * Every callback is posted here, so callers get events in order on this handler's thread, and
     * releaseData can drop posts still queued.
     */
    private val eHandler = Handler()
    /**
     * Set by startOta and read by handlerOta to choose the OTA service; while it is null, a
     * connection does not start an OTA.
     */
    private var dualDevice: DualDevice? = null //还没配网的设备
    private var fwData: ByteArray? = null // 固件数据
    private var versionSetting: VersionSetting? = null // 读取版本参数

    /**
     * Created in onInit; stopOta checks isInitialized because it may be called before that.
     */
    private lateinit var otaDevice: Device //telink 还没连接的OTA 的 API

    private fun dispatchOnProgress(progress: Int) {
        eHandler.post {
            onUnProvisionOtaCallback?.onProgress(progress)
        }
    }

    private fun dispatchOnStart(deviceVersion: String, cloudVersion: String) {
        eHandler.post {
            onUnProvisionOtaCallback?.onStart(deviceVersion, cloudVersion)
        }
    }

    /**
     * releaseData runs inside the posted block after onEnd, so the callback sees the end before
     * state is cleared, and progress posts still queued behind it are discarded.
     */
    private fun dispatchOnEnd(success: Boolean, msg: StatusCode) {
        LogHelper.w("isSuccess ->$success meg->$msg  onUnProvisionOtaCallback->${onUnProvisionOtaCallback != null} eHandler->${eHandler != null}")
        eHandler.post {
            onUnProvisionOtaCallback?.onEnd(success, msg)
            releaseData()
        }
    }

    private var mDeviceStateCallback: Device.DeviceStateCallback =
        object : Device.DeviceStateCallback {
            override fun onConnectionStateChange(device: Device, state: Int) {
                val connected = state == BluetoothProfile.STATE_CONNECTED
                LogHelper.i(TAG, "onConnectionStateChange: $state $connected")
                // A connection with a pending device starts the transfer, while disconnected or
                // disconnecting reports FAIL_UNCONNECTED, including a link lost mid-transfer.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    if (dualDevice != null) {
                        handlerOta()
                    }
                } else if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_DISCONNECTING) {
                    dispatchOnEnd(false, StatusCode.FAIL_UNCONNECTED)
                }
            }

            override fun onOtaStateChanged(device: Device, statusCode: StatusCode) {
                LogHelper.i(TAG, "onOtaStateChanged 0x${statusCode.code.toString(16)} ${statusCode.desc} isComplete->${statusCode.isComplete} isFailed->${statusCode.isFailed}")
                // Only terminal states end the run; intermediate codes are just logged. A terminal
                // status whose code differs from SUCCESS counts as a failure.
                if (statusCode.isComplete || statusCode.isFailed) {
                    if (statusCode.code != StatusCode.SUCCESS.code) {
                        dispatchOnEnd(false, statusCode)
                    } else {
                        dispatchOnEnd(true, statusCode)
                    }
                }
            }

            override fun onOtaProgressUpdate(progress: Int) {
                LogHelper.d(TAG, "onOtaProgressUpdate: $progress")
                dispatchOnProgress(progress)
            }

            // Forwarded as onStart, carrying the device's current version and the cloud version.
            override fun onDeviceVersion(oldVersion: String, cloudVersion: String) {
                dispatchOnStart(oldVersion, cloudVersion)
            }
        }

    override fun onInit(eventListener: EventListener<String>) {
        otaDevice = Device(MeshCore.getInstance().context)
        otaDevice.deviceStateCallback = mDeviceStateCallback
    }

    override fun onEvent(event: Event<String>) {
    }

    override fun onRelease(eventListener: EventListener<String>) {
        otaDevice.clearAll(true)
    }

    /**
     * Resets every shared field so the next startOta starts clean; with the callback gone, later
     * device events reach nobody.
     */
    internal fun releaseData() {
        eHandler.removeCallbacksAndMessages(null)
        versionSetting = null
        dualDevice = null
        fwData = null
        onUnProvisionOtaCallback = null
    }

    /**
     * Key and data are byte-reversed before encryption. With NoPadding the data must be a whole
     * number of 16-byte blocks, so a 16-byte UUID gives one block and other lengths make doFinal
     * throw.
     */
    @Throws(Exception::class)
    fun aes(data: ByteArray, key: ByteArray): ByteArray {
        val keySpec = SecretKeySpec(Arrays.reverse(key), "AES")
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        return cipher.doFinal(Arrays.reverse(data))
    }

    /**
     * ota升级
     */
    fun handlerOta() {
        val settings = OtaSetting()

        // Unprovisioned mesh devices use the plain OTA service and characteristic; every other
        // type uses the HomeKit ones.
        if (dualDevice?.deviceType == DeviceType.MESH_UNPROVISIONED.type) {
            settings.serviceUUID = UuidInfo.OTA_SERVICE_UUID
            settings.characteristicUUID = UuidInfo.OTA_CHARACTERISTIC_UUID
        } else {
            settings.serviceUUID = UuidInfo.HOME_KIT_OTA_SERVICE
            settings.characteristicUUID = UuidInfo.HOME_KIT_OTA_CHARACTERISTIC
        }

        try {
            // 设备 uuid 为空时抛出异常，与加密失败一样放弃 OTA
            val mic: ByteArray = aes(dualDevice?.deviceUUID!!, OTA_KEY)

            settings.mic = mic
        } catch (e: Exception) {
            e.printStackTrace()
            // The connection is dropped and the failure reported, which releases the state.
            otaDevice.stopOta(true)
            dispatchOnEnd(false, StatusCode.NOT_SUPPORT)
            return
        }

        settings.firmwareData = fwData

        settings.readInterval = 0
        otaDevice.startOta(settings, versionSetting)
    }

    //还没配网的设备，uuid 就是设备的uuid
    fun startOta(
        uuid: UUID,
        data: ByteArray,
        version: ByteArray?,
        callback: OnUnProvisionOtaCallback?
    ) {
        checkInit()
        //添加读取版本号 - 当版本号为null时认为不需要读版本号
        versionSetting = version?.let {
            val setting = VersionSetting()
            setting.serviceUUID = UUIDInfo.SERVICE_DEVICE_INFO
            setting.characteristicUUID = UUIDInfo.CHARACTERISTIC_FW_VERSION
            setting.mic = setting.mic
            setting.versionCode = version
            setting.readInterval = 0
            return@let setting
        }
        onUnProvisionOtaCallback = callback
        val deviceInfoByUUID: AdvertisingDevice? =
            MeshDeviceSearchHelper.getDeviceInfoByUUID(uuid.toString())

        // An unknown UUID ends with UNKNOWN_DEVICE and a known but rejected device with
        // NOT_SUPPORT. Both go through dispatchOnEnd, which clears the callback just stored, and
        // fwData is kept only for a valid device.
        if (deviceInfoByUUID != null) {
            dualDevice = UnProvisionHelper.validateDevice(deviceInfoByUUID)
            if (dualDevice != null) {
                fwData = data
                otaDevice.connect(dualDevice!!.device)
            } else {
                LogHelper.w(TAG, "unsupport device: $uuid")
                dispatchOnEnd(false, StatusCode.NOT_SUPPORT)
            }
        } else {
            LogHelper.w(TAG, "unknown device: $uuid")
            dispatchOnEnd(false, StatusCode.UNKNOWN_DEVICE)
        }

    }

    /**
     * State is cleared at once instead of waiting for a device callback, so the caller's callback
     * is dropped immediately.
     */
    fun stopOta() {
        if (this::otaDevice.isInitialized) {
            otaDevice.stopOta(true)
        }
        releaseData()
    }
}
