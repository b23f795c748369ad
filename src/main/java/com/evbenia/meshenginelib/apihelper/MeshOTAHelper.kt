/*
 * Runs a GATT firmware update on one node and reports the outcome to a single caller callback.
 * onInit registers for OTA success, fail and progress events and creates the Handler that delivers
 * callbacks. startOta stores the callback and starts the OTA on the node's mesh address. onEvent
 * maps each event type to an EventType and posts the callback with the event's progress value.
 * stopOta and onRelease drop the callback, so events that arrive later report nothing.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.entity.ConnectionFilter
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.GattOtaEvent
import com.telink.ble.mesh.foundation.parameter.GattOtaParameters

/**
 * OTA升级
 */
object MeshOTAHelper : BaseHelper() {
    /**
     * The constructor value is not declared as a property, so callers can only use the constant
     * names.
     */
    enum class EventType(type: Int) {
        SUCCESS(0),
        FAILED(2),
        PROGRESS(3)
    }

    /**
     * Only one callback is held at a time, so a new startOta call replaces the previous one.
     */
    private var otaHandlerCallback: ((EventType, progress: Int) -> Unit)? = null
    /**
     * This Handler is null before onInit and after onRelease, and events that arrive then are
     * dropped.
     */
    private var eHandler: Handler? = null

    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener("com.telink.sig.mesh.OTA_SUCCESS", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.sig.mesh.OTA_FAIL", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.sig.mesh.OTA_PROGRESS", eventListener)
        eHandler = Handler()
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.getInstance().removeEventListener(eventListener)
        otaHandlerCallback = null
        eHandler?.removeCallbacksAndMessages(null)
        eHandler = null
    }

    override fun onEvent(event: Event<String>) {
        when (event.type) {
            "com.telink.sig.mesh.OTA_SUCCESS" -> {
                MeshService.getInstance().idle(false)
                eHandler?.post {
                    // The callback is read when the posted block runs, so a stopOta that comes in
                    // between suppresses the report.
                    otaHandlerCallback?.invoke(EventType.SUCCESS, (event as GattOtaEvent).progress)
                }
            }
            "com.telink.sig.mesh.OTA_FAIL" -> {
                MeshService.getInstance().idle(true)
                eHandler?.post {
                    otaHandlerCallback?.invoke(EventType.FAILED, (event as GattOtaEvent).progress)
                }
            }
            "com.telink.sig.mesh.OTA_PROGRESS" -> {
                eHandler?.post {
                    otaHandlerCallback?.invoke(EventType.PROGRESS, (event as GattOtaEvent).progress)
                }
            }
        }
    }

    fun startOta(nodeInfo: NodeInfo, fw: ByteArray, cb:((EventType, progress: Int) -> Unit)? = null) {
        // Initialization is required because the listeners and eHandler are only set up in onInit.
        checkInit()
        otaHandlerCallback = cb
        val parameters = GattOtaParameters(
                ConnectionFilter(0, nodeInfo.meshAddress),
                fw
        )
        MeshService.getInstance().startGattOta(parameters)
    }

    fun stopOta() {
        // Clearing the callback means OTA events still in flight are not reported.
        MeshService.getInstance().idle(true)
        otaHandlerCallback = null
    }
}
