package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.entity.AdvertisingDevice
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.ScanEvent
import com.telink.ble.mesh.foundation.parameter.ScanParameters
import java.util.Arrays
import java.util.UUID

/**
 * Single shared search state, so only one search runs at a time. Every callback to the caller is
 * posted through eHandler rather than invoked from the scan event thread.
 */
object MeshDeviceSearchHelper : BaseHelper() {

    /**
     * The default timeout of searching.
     */
    private const val DEFAULT_SCANNING_TIMEOUT_MS = 10 * 1000L

    /**
     * For handler search event
     */
    private var eHandler: Handler? = null

    /**
     * indicating whether devices searched
     */
    private var isFoundDevice = false

    /**
     * indicating whether searching now
     */
    private var isSearching = false

    /**
     * indicating whether searching just one device
     */
    private var isSingle = false

    private const val UUID_BYTE_DATA_LEN = 16

    /**
     * Found devices keyed by device UUID string
     */
    private val foundDeviceMap = HashMap<String, AdvertisingDevice>()

    /**
     * UUID strings of the devices found during the current search
     */
    private val foundDeviceUUIDList = ArrayList<String>()

    /**
     * Handler of the current search's events
     */
    private var currentOnSearchHandler: (
        (EventType, AdvertisingDevice?, UUID?) -> Unit)? = null

    /**
     * The method isSearching
     *
     * @return if device is searching
     */
    fun isSearching(): Boolean {
        return isSearching
    }

    /**
     * Handler() binds to the calling thread's Looper, so search callbacks run on whichever thread
     * called init. That thread must have a Looper.
     */
    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_SCAN_TIMEOUT", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_DEVICE_FOUND", eventListener)
        eHandler = Handler()
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        stopScanning()
        eHandler?.removeCallbacksAndMessages(null)
        eHandler = null
        isSearching = false
        foundDeviceUUIDList.clear()
        foundDeviceMap.clear()
        currentOnSearchHandler = null
    }

    override fun onEvent(event: Event<String>) {
        when (event.type) {
            "com.telink.ble.mesh.EVENT_TYPE_DEVICE_FOUND" -> {
                val advertisingDevice =
                    (event as ScanEvent).advertisingDevice
                    val device = UnProvisionHelper.validateDevice(advertisingDevice)
                    if (device != null) {
                        // nameUUIDFromBytes hashes the raw device UUID bytes into a name-based
                        // UUID. The key is derived from the bytes, not the bytes read as a UUID,
                        // and is the same for the same device every time.
                        val uuid = UUID.nameUUIDFromBytes(device.deviceUUID)
                        // Skips a device already reported in this search. The list is cleared by
                        // start and stop, so a later search reports the device again.
                        if(foundDeviceUUIDList.contains(uuid.toString())) {
                            LogHelper.v(TAG, "device had been found")
                            return
                        }
                        LogHelper.w(TAG, "device found to map -> ${device.device.name}(mac:${device.device.address})")
                        // The map is cleared only in onRelease. getDeviceInfoByUUID can therefore
                        // return devices found in earlier searches.
                        foundDeviceMap[uuid.toString()] = advertisingDevice
                        foundDeviceUUIDList.add(uuid.toString())

                        LogHelper.i(TAG, "onFound ${advertisingDevice.device.name} $uuid")
                        // The handler is read when the post runs, not now. If stop() clears it
                        // first, the event is dropped; if start() replaces it, the new handler
                        // gets it.
                        eHandler!!.post {
                            currentOnSearchHandler?.invoke(
                                EventType.ON_FOUND,
                                advertisingDevice,
                                uuid
                            )
                        }
                        // In single mode the first accepted device stops scanning and ends the
                        // search right after ON_FOUND.
                        if (isSingle) {
                            stopScanning()
                            eHandler!!.post {
                                currentOnSearchHandler?.invoke(
                                    EventType.ON_END,
                                    null,
                                    null
                                )
                            }
                        } else {
                            isFoundDevice = true
                        }
                }else{
                    LogHelper.w(TAG, "unknown device")
                }
            }

            "com.telink.ble.mesh.EVENT_TYPE_SCAN_TIMEOUT" -> {
                // Scanning has already stopped by its own timeout. Whether a device was found is
                // read before stopScanning resets the search flags.
                val found = isFoundDevice
                stopScanning()
                if (found) {
                    isFoundDevice = false
                    eHandler!!.post {
                        currentOnSearchHandler?.invoke(
                            EventType.ON_END,
                            null,
                            null
                        )
                    }
                } else {
                    eHandler!!.post {
                        currentOnSearchHandler?.invoke(
                            EventType.ON_TIMEOUT,
                            null,
                            null
                        )
                    }
                }
            }
        }
    }


    /**
     * Check if device has already in allDevice list
     *
     * @param deviceUUID device UUID
     * @return NodeInfo instance or null if not exist
     */
    private fun deviceExist(deviceUUID: ByteArray): NodeInfo? {
        for (nodeInfo in MeshDeviceHelper.allDevice) {
            // ByteArray equality is by reference, so contents are compared with Arrays.equals.
            if (Arrays.equals(deviceUUID, nodeInfo.deviceUUID))
                return nodeInfo
        }
        return null
    }

    /**
     * Stop scanning and reset the search state
     */
    private fun stopScanning() {
        // Clears only the flags. The callback and found lists are left to the callers of this
        // method.
        MeshService.getInstance().stopScan()
        isSearching = false
        isFoundDevice = false
        LogHelper.d(TAG, "stopScanning")
    }


    /**
     * @param single              Indicating whether searching only one device; the search ends after the first device found
     * @param uuidArray           A array of device uuidArray used as scan filter, if parameter is null, ignore it
     * @param searchEventHandler  A event handler which replaces the previous one. The type of handler is ((EventType, AdvertisingDevice?, UUID?) -> Unit)
     * @param timeout             The time that scanning would stop automatically, default 10s
     */
    fun start(
        single: Boolean = false,
        timeout: Long = DEFAULT_SCANNING_TIMEOUT_MS,
            uuidArray: Array<UUID>? = null,
        searchEventHandler: (EventType, AdvertisingDevice?, UUID?) -> Unit
    ) {
        checkInit()
        isSingle = single
        isFoundDevice = false
        // Only the per-search duplicate list is reset. foundDeviceMap keeps earlier results.
        foundDeviceUUIDList.clear()
        val scanParameters = ScanParameters()
        scanParameters.singleMode(single)
        scanParameters.setScanTimeout(timeout)
        // A null array means no scan filter, so every device reported by the scan is considered.
        if (uuidArray != null) {
            scanParameters.setScanFilter(scanParameters.createScanFilter(uuidArray))
        }
        // Set before startScan so events from this scan reach the new handler. Posts still queued
        // from a previous search also go to it.
        currentOnSearchHandler = searchEventHandler
        isSearching = true
        MeshService.getInstance().startScan(scanParameters)
        LogHelper.i(TAG,"start search for single:$isSingle timeoutMs:$timeout")
    }

    /**
     * stop search
     * @param needToAutoConnect Need auto connect automatically after Scanning ends
     */
    fun stop(needToAutoConnect: Boolean? = true) {
        // No ON_END is posted. Clearing the handler also drops any callbacks still queued.
        stopScanning()
        foundDeviceUUIDList.clear()
        currentOnSearchHandler = null
        // A null argument behaves like false.
        if (needToAutoConnect == true) {
            // Creates a Handler on the calling thread, which therefore needs a Looper. autoConnect
            // runs 500 ms later.
            Handler().postDelayed(
                {
                    MeshServiceHelper.autoConnect()
                }, 500)
        }
        LogHelper.i(TAG, "stop search")
    }

    /**
     *
     * @param uuidStr   device UUID string
     * @return device AdvertisingDevice instance
     */
    fun getDeviceInfoByUUID(uuidStr: String):AdvertisingDevice? {
        return if (foundDeviceMap.containsKey(uuidStr)) {
            foundDeviceMap[uuidStr]
        }else {
            null
        }
    }



    /**
     * On search event Type
     */
    enum class EventType(type: Int) {
        /**
         * The number is only a constructor argument and is not kept as a property.
         */
        ON_FOUND(1), ON_TIMEOUT(2), ON_END(3)
    }


}
