/*
 * Reads a mesh node's firmware version over a direct GATT connection and reports the outcome
 * through one stored callback. getDeviceVersion stores the callback and connects by mesh address.
 * The connect-success event then settles the device name, taking the BLE name or, when that is
 * shorter than 2 characters, reading the Generic Access device-name characteristic.
 * doGetDeviceVersion then reads a version characteristic whose service is chosen from that name.
 * Each outcome goes through dispatchSuccessEvent or dispatchFailEvent, which post the callback on
 * eHandler and then call release(); since name, platform flag and callback are shared object
 * state, a second getDeviceVersion call before the first finishes replaces the callback.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.ble.GattRequest
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.entity.ConnectionFilter
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.GattConnectionEvent
import com.telink.ble.mesh.foundation.parameter.GattConnectionParameters
import com.telink.ble.mesh.util.Arrays
import java.util.UUID

object MeshVersionRequestHelper : BaseHelper() {

    /**
     * Receives (success, response, err, bleName): on success err is "success" and bleName is the
     * device name, and on failure response is null and bleName is "".
     */
    private var meshVersionRequestCallbackHandler: ((success: Boolean, response: ByteArray?, err: String?, bleName: String?) -> Unit)? =
        null

    /**
     * Overwritten by checkChipPlatformByName before every version read, so this initial value is
     * never used to pick UUIDs.
     */
    private var isGetTelink = true
    /**
     * Handler() binds to the looper of the thread that first initializes this object, so callbacks
     * and delayed version reads run on that thread.
     */
    private val eHandler = Handler()

    /**
     * Subscribes to the three event types handled in onEvent; the disconnect branch there does
     * nothing.
     */
    override fun onInit(eventListener: EventListener<String>) {
        with(MeshCore.getInstance()) {
            addEventListener("com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED", eventListener)
            addEventListener("com.telink.sig.mesh.CONNECT_SUCCESS", eventListener)
            addEventListener("com.telink.sig.mesh.CONNECT_FAIL", eventListener)
        }
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        meshVersionRequestCallbackHandler = null
        // Drops any queued dispatch posts and any pending delayed version read, so nothing fires
        // after release.
        eHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Filled on connect success, and possibly replaced by the name read over GATT before the
     * version read.
     */
    private var deviceBtName: String? = ""
    override fun onEvent(event: Event<String>) {
        when (event.type) {
            "com.telink.sig.mesh.CONNECT_SUCCESS" -> {
                deviceBtName = MeshService.getInstance().deviceBleName
                LogHelper.i(TAG, "getBluetoothDevice name success " + deviceBtName)

                val name = deviceBtName
                // A one-character name also takes the GATT read path, not only a missing name.
                if (name.isNullOrEmpty() || name.length < 2) {
                    getNameByATT()
                } else {
                    LogHelper.i(TAG, "no need to get attName")
                    doGetDeviceVersion()
                }
            }
            "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED" -> {
            }
            "com.telink.sig.mesh.CONNECT_FAIL" -> {
                LogHelper.w(TAG, "gatt connect fail")
                val errMsg: String = (event as GattConnectionEvent).desc
                // Fails the pending request before any reconnect, so the caller hears of the
                // failure even if the service reconnects.
                dispatchFailEvent(errMsg)
                // Reconnects only while the mesh service is running; otherwise the failure ends
                // the flow.
                if (MeshServiceHelper.isServiceStart()) {
                    MeshServiceHelper.autoConnect()
                }
            }
        }
    }

    /**
     * Reads the device name from the GATT Generic Access service when the BLE name
     * is missing or shorter than 2 characters, then requests the version.
     * */
    private fun getNameByATT() {
        val request = GattRequest.newInstance().apply {
            type = GattRequest.RequestType.READ
            serviceUUID = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB")
            characteristicUUID = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB")

            callback = object : GattRequest.Callback {
                override fun success(request: GattRequest, obj: Any) {
                    val data = obj as ByteArray
                    deviceBtName = convertAsciiBytestoStringFilter(data)
                    LogHelper.i(TAG, "attName success $deviceBtName")
                    // Success, error and timeout all continue with the version read after 150 ms.
                    // A failed name read keeps the name from the connect event.
                    eHandler.postDelayed({
                        doGetDeviceVersion()

                    }, 150)
                }

                override fun error(request: GattRequest, errorMsg: String) {
                    LogHelper.i(TAG, "attName error: $errorMsg")
                    eHandler.postDelayed({
                        doGetDeviceVersion()

                    }, 150)
                }
                override fun timeout(request: GattRequest): Boolean {
                    LogHelper.i(TAG, "attName timeout")
                    eHandler.postDelayed({
                        doGetDeviceVersion()

                    }, 150)
                    return false
                }
            }
        }
        MeshService.getInstance().sendGattRequest(request)
    }

    /**
     * get device type by check BLE name.
     * */
    private fun checkChipPlatformByName() {
        deviceBtName?.let {
            // A null name becomes "" and selects the non-Telink UUIDs, as an empty name does.
            isGetTelink = it.contains("T-") || it.contains("SigMesh")
        } ?: run {
            deviceBtName = ""
            isGetTelink = false
        }
    }

    /**
     * Public entry that can also be called directly on an open connection; it picks the platform
     * from deviceBtName and issues a single read.
     */
    fun doGetDeviceVersion() {
        checkChipPlatformByName()

        val request = GattRequest.newInstance().apply {
            type = GattRequest.RequestType.READ
            if (isGetTelink) {
                // Telink path reads the firmware-version characteristic of the device-information
                // service; its value is parsed as ASCII below.
                characteristicUUID = UUIDInfo.CHARACTERISTIC_FW_VERSION
                serviceUUID = UUIDInfo.SERVICE_DEVICE_INFO
            } else {
                // Non-Telink path reads from the upgrade service, and its raw bytes are passed to
                // the callback unchanged.
                characteristicUUID = UUID.fromString("A47F7608-2E2D-47EB-913B-75D4EDC4DE4B")
                serviceUUID = CyOtaConstant.UPGRADE_SERVICE_UUID
            }
            LogHelper.w(TAG, "gatt connect success and isGetTelink is $isGetTelink")
            callback = object : GattRequest.Callback {
                override fun success(request: GattRequest, obj: Any) {
                    var data = obj as ByteArray
                    LogHelper.i(TAG, "get version success " + Arrays.bytesToHexString(data))

                    // Telink reports the version as ASCII text; its digits are parsed in pairs as decimal bytes
                    if (isGetTelink) {

                        val dataStr = convertAsciiBytestoStringFilter(data).replace(".", "")
                        LogHelper.d("telink version as ASCII----> $dataStr")
                        // Example: text "01.02.03" becomes "010203" and then bytes [1, 2, 3]. An
                        // odd digit count drops the last digit, and a text with any non-digit pair
                        // is reported as a failed read.
                        val versionBytes = try {
                            ByteArray(dataStr.length / 2) { dataStr.substring(2 * it, 2 * it + 2).toByte() }
                        } catch (e: NumberFormatException) {
                            dispatchFailEvent("unreadable version: $dataStr")
                            return
                        }
                        data = versionBytes
                    }

                    // checkChipPlatformByName turns a null name into "", so deviceBtName is
                    // non-null here.
                    dispatchSuccessEvent(data, deviceBtName!!)
                }

                override fun error(request: GattRequest, errorMsg: String) {
                    LogHelper.i(TAG, "get version error: $errorMsg")
                    dispatchFailEvent(errorMsg)
                }

                override fun timeout(request: GattRequest): Boolean {
                    LogHelper.i(TAG, "get version timeout")
                    dispatchFailEvent("timeout")
                    return false
                }


            }
        }
        MeshService.getInstance().sendGattRequest(request)
    }

    //region convert bytes to ASCII
    fun convertAsciiBytestoStringFilter(name: ByteArray): String {

        // Keeps only bytes 0..127 and then skips zeros. For example [0x41, 0x80, 0x00, 0x42] gives
        // "AB", because 0x80 is negative as a signed byte.
        var text: StringBuilder = StringBuilder()
        val asciiBytes: MutableList<Byte> = mutableListOf()
        for (onebyte in name) {
            if (onebyte >= 0) {
                asciiBytes.add(onebyte)
            }
        }

        // zero bytes (a terminator, when the text has one) are skipped
        for (i in 0 until asciiBytes.size) {
            if (asciiBytes[i] != 0.toByte()) {
                LogHelper.d(TAG, " success asciiBytes[$i] = ${asciiBytes[i]}")
                text.append(asciiBytes[i].toInt().toChar())
            }
        }
        return text.toString()
    }
    //endregion

    private fun dispatchFailEvent(msg: String, bleName: String = "") {
        // With no callback stored, there is nothing to notify, so it releases at once without
        // posting.
        if (meshVersionRequestCallbackHandler == null) {
            release()
            return
        }
        LogHelper.d(TAG, " dispatchFailEvent apply")
        // The callback runs later on eHandler's thread, and release() follows it in the same post.
        eHandler.post {
            LogHelper.d(TAG, " dispatchFailEvent handler post")
            meshVersionRequestCallbackHandler?.invoke(false, null, msg, bleName)

            release()
        }
    }

    fun dispatchSuccessEvent(response: ByteArray, bleName: String = "") {
        if (meshVersionRequestCallbackHandler == null) {
            release()
            return
        }
        LogHelper.d(TAG, " dispatchSuccessEvent apply")
        eHandler.post {
            LogHelper.d(TAG, " dispatchSuccessEvent handler post")
            meshVersionRequestCallbackHandler?.invoke(true, response, "success", bleName)
            release()
        }

    }

    /**
     * Callers supply the node whose mesh address filters the connection; the result arrives only
     * after the connection and the reads complete.
     */
    fun getDeviceVersion(
        nodeInfo: NodeInfo,
        callbackHandler: ((success: Boolean, response: ByteArray?, err: String?, bleName: String?) -> Unit)?,

        ) {
        checkInit()
        meshVersionRequestCallbackHandler = callbackHandler
        val connParams = GattConnectionParameters(
            ConnectionFilter(
                0, // filter by mesh address
                nodeInfo.meshAddress
            )
        )
        MeshService.getInstance().startGattConnection(connParams)
    }
}
