/*
 * Wraps the MeshService singleton with a start/stop lifecycle and loads the current MeshInfo into
 * it. Starting initializes the service with MeshCore.instance as its event handler, so service
 * events pass through MeshCore and back to the listener here. That listener is registered on
 * MeshCore the first time this object is touched. After an auto-connect login the listener records
 * whether online status is available and, if it is not, sends an on/off query. The isServiceStart
 * flag gates start, stop and isConnected.
 */
package com.evbenia.meshenginelib.core

import android.content.Context
import android.os.Handler

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.AppSettings
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.telink.ble.mesh.core.message.MeshMessage
import com.telink.ble.mesh.core.message.generic.OnOffGetMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.parameter.AutoConnectParameters

object MeshServiceHelper {

    private const val TAG = "MeshServiceHelper"
    /**
     * Set only after start has initialized the service and loaded the mesh; stop clears it.
     */
    private var isServiceStart = false

    val isBluetoothEnabled: Boolean
        get() {
            return MeshService.getInstance().isBluetoothEnabled
        }

    val isConnected: Boolean
        get() {
            // Before start, the proxy login state is not read at all.
            if (!isServiceStart) return false
            return MeshService.getInstance().isProxyLogin
        }

    fun isServiceStart(): Boolean {
        return isServiceStart
    }

    private val eventListener = object : EventListener<String> {
        override fun performed(event: Event<String>?) {
            LogHelper.i(TAG, event!!.type)
            when (event.type) {
                "com.telink.ble.mesh.EVENT_TYPE_AUTO_CONNECT_LOGIN" -> {
                    // Copies the service's online status flag into the shared setting each time an
                    // auto-connect login event arrives.
                    AppSettings.ONLINE_STATUS_ENABLE = MeshService.getInstance().onlineStatus
                    LogHelper.i(
                        TAG, "ONLINE_STATUS_ENABLE: " + AppSettings.ONLINE_STATUS_ENABLE
                    )
                    if (!AppSettings.ONLINE_STATUS_ENABLE) {
                        MeshService.getInstance().onlineStatus
                        val onlineCountInAll =
                            MeshCore.instance.currentMeshInfo.onlineCountInAll
                        // Query on/off state of all nodes (0xFFFF broadcast) when online status is unavailable
                        val cmd = OnOffGetMessage.getSimple(
                            0xFFFF,
                            MeshCore.instance.currentMeshInfo.defaultAppKeyIndex,
                            onlineCountInAll
                        )
                        MeshService.getInstance().sendMeshMessage(cmd)
                    }
                }

                "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED" -> {

                }

                "com.telink.ble.mesh.MESH_EMPTY" -> {

                }
            }
        }

    }

    /**
     * Runs on first access to the object; eventListener is declared above, so it is already
     * initialized when it is registered for these three event types.
     */
    init {
        LogHelper.i(TAG, "MeshServiceHelper init")
        MeshCore.instance.addEventListener(
            "com.telink.ble.mesh.EVENT_TYPE_AUTO_CONNECT_LOGIN",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED",
            eventListener
        )
        MeshCore.instance.addEventListener("com.telink.ble.mesh.MESH_EMPTY", eventListener)
    }

    private val eHandler = Handler()

    /**
     * A second call while started does nothing. The mesh is loaded with isAutoConnect false, so
     * start itself never triggers autoConnect.
     */
    fun start(context: Context) {
        if (isServiceStart) {
            LogHelper.i(TAG, "meshService has been run")
            return
        }
        LogHelper.i(TAG, "startMeshService")
        startMeshService(context)
        updateMesh(MeshCore.instance.currentMeshInfo, false)
        isServiceStart = true
    }

    fun stop() {
        if (!isServiceStart) {
            LogHelper.i(TAG, "meshService has been stop")
            return
        }
        // Listeners stay registered on MeshCore after stop; only destroy removes them.
        MeshService.getInstance().clear()
        isServiceStart = false
        LogHelper.i(TAG, "stopMeshService")
    }

    fun destroy() {
        stop()
        MeshCore.instance.removeEventListener(eventListener)
    }

    fun autoConnect() {
        LogHelper.i(TAG, "autoConnect")
        MeshService.getInstance().autoConnect(AutoConnectParameters())
    }

    fun enableBluetooth() {
        MeshService.getInstance().enableBluetooth()
    }

    private fun startMeshService(context: Context) {
        LogHelper.i(TAG, "startMeshService")
        MeshService.getInstance().init(context, MeshCore.instance)
    }

    private fun resetNodeStatus(meshInfo: MeshInfo) {
        LogHelper.i(TAG, "resetNodeStatus")
        for (node in meshInfo.nodes) {
            // Resets each node's status to onOff -1 and lum and temp 0, so no value from before
            // the update is kept.
            node.onOff = -1
            node.lum = 0
            node.temp = 0
        }
    }

    /**
     * MeshCore receives the mesh before the service is set up from its converted configuration.
     * Node status is reset after setup, and autoConnect runs only when isAutoConnect is true,
     * which is the default.
     */
    fun updateMesh(meshInfo: MeshInfo, isAutoConnect: Boolean = true) {
        LogHelper.i(TAG, "updateMesh " + meshInfo.getName())
        MeshCore.instance.updateMesh(meshInfo)
        val meshConfiguration = meshInfo.convertToConfiguration()
        MeshService.getInstance().setupMeshNetwork(meshConfiguration)
        LogHelper.i(TAG, "setup meshService")
        resetNodeStatus(meshInfo)
        LogHelper.i(TAG, "resetNodeStatus")
        if (isAutoConnect) {
            autoConnect()
        }
    }

    fun sendMsg(meshMessage: MeshMessage): Boolean {
        // Returns the service's result directly; isServiceStart is not checked.
        return MeshService.getInstance().sendMeshMessage(meshMessage)
    }
}
