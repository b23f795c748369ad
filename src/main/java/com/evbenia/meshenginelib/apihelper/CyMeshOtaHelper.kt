/*
 * Runs a firmware update of one mesh node over a direct GATT link, as a state machine kept in
 * nextState. startOta stores the image, its CRC32, the codec and the callback, then opens a
 * connection by mesh address. The CONNECT_SUCCESS event enables notifications on the control
 * point, writes its descriptor and sends PREPARE_DOWNLOAD. Each encrypted control-point
 * notification is decrypted, and a zero first byte moves the machine on: DOWNLOAD with the image
 * size, then chunked writes to the data characteristic, then VERIFY with the CRC32. Caller
 * callbacks are posted on eHandler, and success, failure or an acked abort clear the image, codec
 * and callback.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler

import com.evbenia.meshenginelib.Crc32Utils
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.ble.GattRequest
import com.telink.ble.mesh.core.ble.UUIDInfo
import com.telink.ble.mesh.entity.ConnectionFilter
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.GattConnectionEvent
import com.telink.ble.mesh.foundation.event.GattNotificationEvent
import com.telink.ble.mesh.foundation.parameter.GattConnectionParameters
import com.telink.ble.mesh.util.Arrays

object CyMeshOtaHelper : BaseHelper() {
    /**
     * Firmware chunks are at most 158 - 3 = 155 bytes each.
     */
    const val SERIAL_GATT_REQUEST_MTU = 158
    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this
     * object. Every caller callback and several protocol steps run there, in posting order.
     */
    private val eHandler = Handler()

    /**
     * Cleared when the last chunk is taken from fwData, so sendFwData returns without writing
     * after that. The DOWNLOAD ack sets it back to true.
     */
    private var isInTransfer: Boolean = true

    /**
     * fwData and fwDataSize hold the image given to startOta. fwOffset is the index of the next
     * byte to send and moves before each write completes, so it equals fwDataSize once the final
     * chunk has gone out.
     */
    private var fwData: ByteArray? = null
    private var fwDataSize = 0
    private var fwOffset = 0
    /**
     * CRC32 of the whole image from Crc32Utils, sent little-endian after the VERIFY command byte.
     */
    private var fwCrc32 = 0

    private var mOnOtaEventCallback: OnOtaEventCallback? = null

    private var mICyMeshDataEncryptionDecryption: ICyMeshDataEncryptionDecryption? = null

    /**
     * Passed as the component name to every encryption and decryption call; startOta resets it.
     */
    private var currentComponentName ="temp"
    private var mtuUsed = SERIAL_GATT_REQUEST_MTU;
    /**
     * Ack handling, sendFwData and the data-write callback all branch on this. FAILED or ABORT
     * make late acks and data-write successes go no further.
     */
    private var nextState = State.CONNECT;

    enum class State {
        CONNECT, ENABLE_NOTIFY, PREPARE_DOWNLOAD, DOWNLOAD, TRANSFER, VERIFY, FINISHED, ABORT, FAILED
    }

    /**
     * Every transition goes through here, so the log shows each old -> new pair.
     */
    private fun setNextState(value: State) {
        LogHelper.i(TAG, nextState.toString() + " -> " + value.toString())
        nextState = value
    }

    /**
     * fwDataSize and fwOffset are kept. With the codec gone, encryptionData and decryptionData
     * return empty arrays, so onEvent drops any later notification.
     */
    internal fun releaseData() {
        fwData = null
        mOnOtaEventCallback = null
        mICyMeshDataEncryptionDecryption = null
    }

    /**
     * Registers the one listener for the four event-type strings that onEvent switches on;
     * onRelease removes it.
     */
    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.sig.mesh.CONNECT_SUCCESS", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.sig.mesh.CONNECT_FAIL", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_UNEXPECTED_NOTIFY", eventListener)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        releaseData()
        MeshCore.getInstance().removeEventListener(eventListener)
    }

    /**
     * Returns the codec's output, or an empty array when no codec is set or it returns null.
     * Callers write whatever comes back.
     */
    private fun encryptionData(componentName: String, data: ByteArray): ByteArray {
        val encryptionData = mICyMeshDataEncryptionDecryption?.encryption(componentName, data, data.size)
        return if (encryptionData != null) encryptionData else ByteArray(0)
    }

    /**
     * Same fallback as encryptionData. An empty result makes onEvent skip the notification.
     */
    private fun decryptionData(componentName: String, data: ByteArray): ByteArray {
        val decryptionData = mICyMeshDataEncryptionDecryption?.decryption(componentName, data, data.size)
        return if (decryptionData != null) decryptionData else ByteArray(0)
    }

    ///DFU 部分流程。
    internal fun enableControlPointNotify() {
        // Notifications on the control point carry the acks for every command. On success this
        // waits 500 ms on eHandler, then goes to writeCCC, because isWriteCCC is always true. A
        // timeout or an error fails the update.
        val request = GattRequest.newInstance()
        request.serviceUUID = CyOtaConstant.UPGRADE_SERVICE_UUID
        request.characteristicUUID = CyOtaConstant.UPGRADE_CHARACTERISTIC_CONTROL_POINT_UUID
        request.type = GattRequest.RequestType.ENABLE_NOTIFY
        request.tag = "enableNotify"
        request.callback = object : GattRequest.Callback {
            override fun timeout(request: GattRequest?): Boolean {
                LogHelper.w(TAG, "ENABLE_NOTIFY timeout")
                dispatchOnFailedEvent("ENABLE_NOTIFY timeout")
                return false
            }

            override fun error(request: GattRequest?, errorMsg: String?) {
                LogHelper.w(TAG, "ENABLE_NOTIFY timeout : $errorMsg")

                dispatchOnFailedEvent("ENABLE_NOTIFY timeout : $errorMsg")
            }

            override fun success(request: GattRequest?, obj: Any?) {
                LogHelper.i(TAG, "enable notify success")
                eHandler.postDelayed({
                    if (isWriteCCC) {
                        writeCCC()
                    } else {
                        setNextState(State.PREPARE_DOWNLOAD)
                        eHandler.post { writeOtaCommand(CyOtaCommand.PREPARE_DOWNLOAD) }
                    }
                }, 500)
            }
        }
        LogHelper.i(TAG, "start enableControlPointNotify")
        MeshService.getInstance().sendGattRequest(request)
    }

    /**
     * Writes the bytes 0x03, 0x00 to the control point's DESCRIPTOR_CFG_UUID descriptor. Its
     * success sets PREPARE_DOWNLOAD before the command goes out, so the command's ack is matched
     * to that state.
     */
    internal fun writeCCC() {
        val request = GattRequest.newInstance()
        request.serviceUUID = CyOtaConstant.UPGRADE_SERVICE_UUID
        request.characteristicUUID = CyOtaConstant.UPGRADE_CHARACTERISTIC_CONTROL_POINT_UUID
        request.descriptorUUID = UUIDInfo.DESCRIPTOR_CFG_UUID
        request.type = GattRequest.RequestType.WRITE_DESCRIPTOR
        request.data = byteArrayOf(0x03, 0x00).copyOf()

        request.tag = "writeCCC"
        request.callback = object : GattRequest.Callback {
            override fun timeout(request: GattRequest?): Boolean {
                LogHelper.w(TAG, "write CCC timeout")
                dispatchOnFailedEvent("write CCC timeout")
                return false
            }

            override fun error(request: GattRequest?, errorMsg: String?) {
                LogHelper.w(TAG, "write CCC failed: $errorMsg")
                dispatchOnFailedEvent("write CCC failed: $errorMsg")
            }

            override fun success(request: GattRequest?, obj: Any?) {
                LogHelper.i(TAG, "write CCC success")
                setNextState(State.PREPARE_DOWNLOAD)
                eHandler.post { writeOtaCommand(CyOtaCommand.PREPARE_DOWNLOAD) }
            }
        }
        LogHelper.i(TAG, "start write CCC  data is ${Arrays.bytesToHexString(request.data)}")
        MeshService.getInstance().sendGattRequest(request)
    }

    /**
     * Takes a decrypted, non-empty ack. Byte 0 equal to 0x00 means success, and the state set
     * before the command was sent tells which command it answers. Each success sets the next state
     * before writing, so the next ack is read against it. A failure ends the update, and acks in
     * states not listed are ignored.
     */
    private fun handlerControlPointAckData(rawData: ByteArray) {
        LogHelper.i(TAG, nextState.toString())

        val isSuccess = rawData[0].toInt() == 0x00
        when (nextState) {
            State.PREPARE_DOWNLOAD -> if (isSuccess) {
                LogHelper.d(TAG, "PREPARE_DOWNLOAD success")
                setNextState(State.DOWNLOAD)
                // The size goes little-endian: a 400-byte image sends DOWNLOAD, 0x90, 0x01, 0x00,
                // 0x00.
                writeOtaCommandAndValue(CyOtaCommand.DOWNLOAD, fwData!!.size)
            } else {
                LogHelper.w(TAG, "PREPARE_DOWNLOAD failed")
                dispatchOnFailedEvent("PREPARE_DOWNLOAD failed")
            }
            State.DOWNLOAD -> if (isSuccess) {
                LogHelper.d(TAG, "DOWNLOAD success")
                setNextState(State.TRANSFER)
                // The transfer starts from byte 0 and re-arms isInTransfer before the first chunk.
                fwOffset = 0
                isInTransfer = true
                sendFwData()
            } else {
                LogHelper.w(TAG, "DOWNLOAD failed")
                dispatchOnFailedEvent("DOWNLOAD failed")
            }
            State.VERIFY -> if (isSuccess) {
                LogHelper.d(TAG, "VERIFY success")
                setNextState(State.FINISHED)

                dispatchOnSuccessEvent()
            } else {
                LogHelper.w(TAG, "VERIFY failed")
                dispatchOnFailedEvent("VERIFY failed")
            }
            State.ABORT -> {
                if (isSuccess) {
                    LogHelper.i(TAG, "ABORT success")
                } else {
                    LogHelper.w(TAG, "ABORT failed")
                }
                // The stopped update's image and callbacks go, so that a later GATT connection
                // (CONNECT_SUCCESS) cannot take the update up again.
                releaseData()
            }
            else -> {
            }
        }
    }

    /**
     * Receives only the four registered event types. The casts throw ClassCastException if an
     * event is of another class.
     */
    override fun onEvent(event: Event<String>) {
        LogHelper.i(TAG, event.type)
        when (event.type) {
            "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED" -> dispatchOnFailedEvent("disconnect")
            "com.telink.sig.mesh.CONNECT_SUCCESS" -> {
                // Posted to eHandler, so enabling notifications starts only after this event
                // dispatch returns.
                setNextState(State.ENABLE_NOTIFY)
                eHandler.post { enableControlPointNotify() }
            }
            "com.telink.sig.mesh.CONNECT_FAIL" -> {
                // desc passes straight to the caller's onFailed.
                val desc = (event as GattConnectionEvent).desc
                dispatchOnFailedEvent(desc)
            }
            "com.telink.ble.mesh.EVENT_TYPE_UNEXPECTED_NOTIFY" -> {
                val notificationEvent = event as GattNotificationEvent
                val rawData = notificationEvent.data
                LogHelper.d(TAG, "Receive: " + notificationEvent.serviceUUID + " - " + notificationEvent.characteristicUUID + " : " + java.util.Arrays.toString(rawData))
                // Only notifications from the upgrade service's control point count as acks. Any
                // other notification is logged and dropped.
                if (notificationEvent.serviceUUID == CyOtaConstant.UPGRADE_SERVICE_UUID && notificationEvent.characteristicUUID == CyOtaConstant.UPGRADE_CHARACTERISTIC_CONTROL_POINT_UUID) {
                    val decryptionData = decryptionData(currentComponentName, rawData)
                    LogHelper.w(TAG, "decryptionData: "+java.util.Arrays.toString(decryptionData))
                    if (decryptionData.isNotEmpty()) {
                        handlerControlPointAckData(decryptionData)
                    }
                }
            }
        }
    }


    /**
     * Posts onSuccess on eHandler. apply captures the callback object, so the posted block still
     * holds it.
     */
    private fun dispatchOnSuccessEvent() {
        mOnOtaEventCallback?.apply {
            eHandler.post {
                onSuccess()
                // Clearing happens after onSuccess, on the handler thread, not at once as in
                // dispatchOnFailedEvent.
                releaseData()
            }
        }
    }

    /**
     * FAILED is set first so that late data-write successes and acks stop. The callback object is
     * captured in the posted lambda before releaseData nulls the field, so onFailed still runs.
     * Once released, a second call only logs and sets FAILED.
     */
    internal fun dispatchOnFailedEvent(errorMsg: String) {
        setNextState(State.FAILED)

        mOnOtaEventCallback?.apply {
            eHandler.post { onFailed(errorMsg) }
        }

        releaseData()
    }

    /**
     * process is the count of bytes sent so far. For a 400-byte image the calls are (155, 400) and
     * (310, 400). The final chunk is followed by VERIFY, not by a progress call.
     */
    private fun dispatchOnProcessEvent(process: Int, total: Int) {
        mOnOtaEventCallback?.apply {
            eHandler.post { onProcess(process, total) }
        }
    }

    /**
     * Writes bytes that are already encrypted. sendCmdGattCallback only logs success, because
     * progress waits for the ack notification.
     */
    private fun sendControlPointData(data: ByteArray) {
        val request = GattRequest.newInstance()
        request.serviceUUID = CyOtaConstant.UPGRADE_SERVICE_UUID
        request.characteristicUUID = CyOtaConstant.UPGRADE_CHARACTERISTIC_CONTROL_POINT_UUID
        request.data = data.copyOf()
        request.type = GattRequest.RequestType.WRITE
        request.callback = sendCmdGattCallback
        request.tag = "send control point"
        LogHelper.i(TAG, "writeControlPoint: " + java.util.Arrays.toString(request.data) + " in " + nextState)
        MeshService.getInstance().sendGattRequest(request)
    }

    private fun writeOtaCommandData(commandData: ByteArray): ByteArray {
        val encryptionData = encryptionData(currentComponentName, commandData)
        sendControlPointData(encryptionData)
        return encryptionData
    }

    /**
     * A single-byte command from cmd.data, encrypted and written to the control point.
     */
    internal fun writeOtaCommand(cmd: CyOtaCommand) {
        val data = byteArrayOf(cmd.data)
        if (cmd == CyOtaCommand.PREPARE_DOWNLOAD) {
            LogHelper.w(TAG, "PREPARE_DOWNLOAD command is "+ Arrays.bytesToHexString(data))
        }
        val writeOtaCommandData = writeOtaCommandData(data)
        if (cmd == CyOtaCommand.PREPARE_DOWNLOAD) {
            LogHelper.w(TAG, "PREPARE_DOWNLOAD encrypted command is "+ Arrays.bytesToHexString(writeOtaCommandData))
        }

    }

    /**
     * Appends value as four little-endian bytes, lowest first; for example 0x12345678 gives 0x78,
     * 0x56, 0x34, 0x12.
     */
    private fun writeOtaCommandAndValue(cmd: CyOtaCommand, value: Int) {
        val data = byteArrayOf(cmd.data, (value and 0xFF).toByte(), (value shr 8 and 0xFF).toByte(), (value shr 16 and 0xFF).toByte(), (value shr 24 and 0xFF).toByte())
        writeOtaCommandData(data)
    }


    /**
     * Sends the chunk starting at fwOffset and is called again from sendFwDataGattCallback. It
     * returns without writing when every byte is taken, the state is not TRANSFER, or the last
     * chunk has already been taken.
     */
    private fun sendFwData() {
        LogHelper.i(TAG, "sendFwData")
        if (fwDataSize <= fwOffset || nextState != State.TRANSFER || !isInTransfer) {
            LogHelper.w(TAG, "fwDataSize > fw_offset " + (fwDataSize > fwOffset) + ", nextState == State.TRANSFER " + (nextState == State.TRANSFER) + ", isInTransfer " + isInTransfer)
            return
        }
        // A 400-byte image goes out as 155, 155 and 90 bytes.
        var bufferSize = fwDataSize - fwOffset
        if (bufferSize > SERIAL_GATT_REQUEST_MTU - 3) {
            bufferSize = SERIAL_GATT_REQUEST_MTU - 3
        }

        val buf = ByteArray(bufferSize)
        for (i in 0 until bufferSize) {
            buf[i] = fwData!![fwOffset + i]
        }

        // Last chunk: clearing the flag stops a repeated call from sending past it.
        if (fwOffset + bufferSize == fwDataSize) {
            isInTransfer = false
        }

        // The offset moves before the write succeeds. The callback's fwOffset == fwDataSize test
        // relies on this to spot that the last chunk has completed.
        fwOffset += bufferSize
        val request = GattRequest.newInstance()

        request.serviceUUID = CyOtaConstant.UPGRADE_SERVICE_UUID
        request.characteristicUUID = CyOtaConstant.UPGRADE_CHARACTERISTIC_DATA_UUID
        request.type = GattRequest.RequestType.WRITE

        // Each chunk is encrypted on its own, with the same component name.
        val data = encryptionData(currentComponentName, buf.copyOf())
        request.data = data
        request.callback = sendFwDataGattCallback
        LogHelper.i(TAG, "send OTA data -> size: $bufferSize, offset: $fwOffset, total: $fwDataSize")
        MeshService.getInstance().sendGattRequest(request)
    }

    /**
     * Constant true, so a successful notify always goes on to writeCCC.
     */
    private val isWriteCCC:Boolean=true
    /**
     * Overwrites any earlier image, codec and callback. fwOffset and isInTransfer are set later,
     * by the DOWNLOAD ack. Every step after the connection request is driven by events reaching
     * onEvent.
     */
    fun startOta(nodeInfo: NodeInfo, fwBin: ByteArray,iCyMeshDataEncryptionDecryption: ICyMeshDataEncryptionDecryption, onOtaEventCallback: OnOtaEventCallback?) {
        checkInit()
        currentComponentName = "temp"
        fwData = fwBin
        fwDataSize = fwBin.size
        fwCrc32 = Crc32Utils.getCrc32(fwBin)
        LogHelper.i(TAG, "start ota for meshAddress: 0x" + nodeInfo.meshAddress.toString(16) + ", fwDataSize: " + fwDataSize + ", fwCrc32: 0x" + fwCrc32.toString(16))
        mICyMeshDataEncryptionDecryption = iCyMeshDataEncryptionDecryption
        mOnOtaEventCallback = onOtaEventCallback
        setNextState(State.CONNECT)
        // filter type 0: connect by mesh address
        MeshService.getInstance().startGattConnection(GattConnectionParameters(ConnectionFilter(0, nodeInfo.meshAddress)))
    }

    /**
     * ABORT is set before the write, so the device's ack reaches the ABORT branch and
     * sendFwDataGattCallback sends no further chunks.
     */
    fun stopOta() {
        setNextState(State.ABORT)
        writeOtaCommand(CyOtaCommand.ABORT)
    }

    /**
     * Only one data write is in flight at a time. The next chunk is built only after the previous
     * write succeeds. Once fwOffset equals fwDataSize, the image's CRC32 is sent with VERIFY.
     * A write that completes after stopOta or a failure has left TRANSFER goes no further.
     */
    private val sendFwDataGattCallback = object : GattRequest.Callback {
        override fun success(request: GattRequest?, obj: Any?) {
            if (nextState != State.TRANSFER) return
            if (fwOffset == fwDataSize) {
                LogHelper.i(TAG, "Transfer finished")
                setNextState(State.VERIFY)
                writeOtaCommandAndValue(CyOtaCommand.VERIFY, fwCrc32)
            } else {
                dispatchOnProcessEvent(fwOffset, fwDataSize)
                sendFwData()
                LogHelper.i(TAG, "Transfer: $fwOffset / $fwDataSize")
            }
        }

        override fun error(request: GattRequest?, errorMsg: String?) {
            // The offset in the message is already past the chunk that failed, because it moves
            // before the write.
            dispatchOnFailedEvent("send data $fwOffset | $fwDataSize error: $errorMsg")
        }

        override fun timeout(request: GattRequest?): Boolean {
            dispatchOnFailedEvent("send data $fwOffset | $fwDataSize timeout")
            return false
        }

    }

    /**
     * Command writes only log on success. The protocol advances on the control-point notification
     * instead. An error or a timeout fails the update, as no ack will come.
     */
    private val sendCmdGattCallback = object : GattRequest.Callback {

        override fun success(request: GattRequest?, obj: Any?) {
            LogHelper.w(TAG, "sendCmd success in " + nextState + " - "+ request?.tag)
        }

        override fun error(request: GattRequest?, errorMsg: String?) {
            LogHelper.w(TAG, "sendCmd error : $errorMsg in $nextState - ${request?.tag}")
            dispatchOnFailedEvent("send cmd error: $errorMsg")
        }

        override fun timeout(request: GattRequest?): Boolean {
            LogHelper.w(TAG, "sendCmd timeout in $nextState - ${request?.tag}")
            dispatchOnFailedEvent("send cmd timeout")
            return false
        }
    }

}
