/*
 * Reads a connected BLE device's firmware version over GATT and reports it on
 * BleToothHelper.mDeviceVersion as a Triple of success flag, device name and version string. Once
 * the connection comes up, services are discovered, the device name picks which version
 * characteristic to read, and the read result is posted before the link is closed. A failed
 * connection with status 133 is retried up to three times, 2 s apart, through a main-looper
 * handler; other failures post a failed Triple right away. isTelink is set at discovery and tells
 * getVersionCode how to turn the bytes into text, so discovery must run before the read for the
 * same device.
 */
package com.renbevia.smartplus.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.renbevia.smartplus.SmartPlusApplication
import com.telink.ble.mesh.core.ble.UUIDInfo
import java.util.ArrayList
import java.util.UUID

class ReadDeviceVersion : BluetoothGattCallback() {
    private var isTelink: Boolean = false
    /**
     * Counts reconnect attempts since the last connection callback with GATT_SUCCESS status; it is
     * reset to 0 there and after giving up.
     */
    private var retryCount: Int = 0
    private val handler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The message carries the device captured before the connection was closed; it is null
            // if gatt was null.
            val device = msg.obj as BluetoothDevice?
            if (retryCount < 3) {
                LogUtil.e("重新连接做尝试 $retryCount")
                retryCount++
                device?.connectGatt(SmartPlusApplication.appContext,
                    false, this@ReadDeviceVersion)
            } else {
                retryCount = 0
                // The handler runs on the main looper, so the value is set directly here, while
                // the GATT callbacks use postValue.
                BleToothHelper.mDeviceVersion.value = Triple(false,device?.name?:"","0.0.1")
            }
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        LogUtil.e("onConnectionStateChange status->$status newState->$newState")
        if (status == BluetoothGatt.GATT_SUCCESS) {
            retryCount = 0
            when {

                newState == BluetoothProfile.STATE_CONNECTED -> {
                    gatt?.discoverServices()
                }

                newState == BluetoothProfile.STATE_DISCONNECTED && gatt != null -> {
                    // A clean disconnect only releases the client; no result is posted here.
                    gatt.close()
                }
            }
        } else {
            gatt?.disconnect()
            gatt?.close()

            // status 133: connection failed, retry later
            if (status == 133) {
                val message = Message()
                message.obj = gatt?.device
                handler.sendMessageDelayed(message, 2000L)
            } else {
                BleToothHelper.mDeviceVersion.postValue(Triple(false,"","0.0.1"))
            }

        }


    }


    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val version = getVersionCode(characteristic)
            LogUtil.e("onCharacteristicRead status->$status characteristic ->$version")

            // The link is closed after either outcome, so each connection ends with its first read
            // result.
            BleToothHelper.mDeviceVersion.postValue(Triple(true,gatt?.device?.name?:"",version))
            gatt?.disconnect()
            gatt?.close()
        } else {
            LogUtil.e("onCharacteristicRead status->$status characteristic")
            BleToothHelper.mDeviceVersion.postValue(Triple(false,"","not version"))
            gatt?.disconnect()
            gatt?.close()
        }

    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt?.disconnect()
            gatt?.close()
            BleToothHelper.mDeviceVersion.postValue(Triple(false,"","0.0.1"))
            return
        }
        if (gatt != null) {
            val deviceName = gatt.device.name ?: ""
            // A name containing "T-" selects the Telink characteristic. Any other name, or none,
            // uses the fixed service and characteristic UUIDs below.
            if (deviceName.contains("T-")) {
                isTelink = true
                LogUtil.e("设备是Telink的")
                BleToothHelper.readCharacteristic(
                    gatt,
                    UUIDInfo.SERVICE_DEVICE_INFO,
                    UUIDInfo.CHARACTERISTIC_FW_VERSION
                )
            } else {
                isTelink = false
                LogUtil.e("设备是Cypress的")
                val service = UUID.fromString("ae5d1e47-5c13-43a0-8635-82ad38a1381f")
                val characteristic = UUID.fromString("A47F7608-2E2D-47EB-913B-75D4EDC4DE4B")
                BleToothHelper.readCharacteristic(gatt, service, characteristic)
            }
        }

    }


    fun getVersionCode(characteristic: BluetoothGattCharacteristic?): String {
        // A missing characteristic yields the same fallback version string that the failure paths
        // post.
        if (characteristic == null) {
            return "0.0.1"
        }
        // Telink bytes are taken as ASCII text; telinkVerStr2 only feeds the log.
        return if (isTelink) {
            val telinkVerStr = convertAsciiBytestoStringFilter(characteristic.value)
            val telinkVerStr2 = telinkVerStr.replace(".", "")
            LogUtil.i("get version success ${telinkVerStr}   telinkVerStr2->$telinkVerStr2")
            telinkVerStr
        } else {
            Utility.convertversionBytestoString(characteristic.value)
        }
    }

    // keeps only ASCII bytes and drops the last one
    private fun convertAsciiBytestoStringFilter(data: ByteArray): String {
        val sb = StringBuilder()
        val bytes = ArrayList<Byte>()
        // Negative bytes (0x80 and above) are skipped first, so the byte dropped afterwards is the
        // last non-negative one. For example, bytes 49, 46, 50, 0 give "1.2", and an empty array
        // gives an empty string.
        for (b in data) {
            if (b >= 0) {
                bytes.add(b)
            }
        }
        for (i in 0..(bytes.size-1)) {
            if (i != bytes.size-1) {
                val code = bytes[i].toInt()
                val value = code.toChar()
                sb.append(value)
            }
        }
        return sb.toString()
    }

}
