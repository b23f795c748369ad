/*
 * Resets one mesh node and removes it from the local mesh data once the reset is confirmed or a
 * timeout passes. kickOut registers for reset-status and disconnect events, stores the node and
 * the callback, sends a NodeResetMessage and arms a timer. onEvent then finishes on a disconnect
 * when the target is the directly connected node, and on a NodeResetStatusMessage otherwise.
 * onKickOutFinish cancels the timer, deletes the device from MeshService and the saved mesh, and
 * posts the caller's callback. currentNodeInfo is the shared state: events that arrive while it is
 * null are ignored.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.currentMeshInfo
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.config.NodeResetMessage
import com.telink.ble.mesh.core.message.config.NodeResetStatusMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService

object MeshKickOutHelper : BaseHelper() {

    /**
     * Used when kickOut is called without timeoutMs.
     */
    private val DEFAULT_TIMEOUT_MS = 3000L

    /**
     * A no-argument Handler binds to the Looper of the thread that first touches this object, and
     * it carries the timeout runnable.
     */
    private val delayHandler = Handler()

    override fun onInit(eventListener: EventListener<String>) {

    }

    override fun onRelease(eventListener: EventListener<String>) {
        // This also cancels a pending timeout, so it cannot fire after release.
        stopEvent()
    }

    /**
     * The callback is not cleared by onKickOutFinish, so the runnable posted there can still
     * invoke it; only stopEvent clears it.
     */
    private var currentKickOutFinishEventHandler: (() -> Unit)? = null
    /**
     * A non-null value marks a kick-out in progress.
     */
    private var currentNodeInfo: NodeInfo? = null
    /**
     * Chooses which event counts as completion.
     */
    private var kickDirect: Boolean = false

    private fun startEvent() {
        MeshCore.getInstance().addEventListener(NodeResetStatusMessage::class.java.name, eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED", eventListener)
    }

    private fun stopEvent() {
        delayHandler.removeCallbacksAndMessages(null)
        MeshCore.getInstance().removeEventListener(eventListener)
        currentKickOutFinishEventHandler = null
        currentNodeInfo = null
    }

    override fun onEvent(event: Event<String>) {
        if (currentNodeInfo == null) {
            LogHelper.w(TAG, "skip onEvent for non current NodeInfo")
            return
        }
        LogHelper.i(TAG, event.type)
        // A directly connected node drops the link when it resets, so the disconnect is the
        // completion signal; a disconnect during a relayed kick-out is ignored.
        if (event.type == "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED") { // for: phone direct kick out device
            if (kickDirect) {
                onKickOutFinish()
            }
        } else if (event.type == NodeResetStatusMessage::class.java.name) { // for: phone relay kick out device
            if (!kickDirect) {
                onKickOutFinish()
            }
        }
    }

    private fun onKickOutFinish() {
        LogHelper.i(TAG, "onKickOutFinish")
        // Together with clearing currentNodeInfo below, this keeps a late event or the timer from
        // finishing the same kick-out a second time.
        delayHandler.removeCallbacksAndMessages(null)
        MeshCore.getInstance().removeEventListener(eventListener)
        // update local data
        MeshService.getInstance().removeDevice(currentNodeInfo!!.meshAddress)
        val currentMeshInfo = MeshCore.getInstance().currentMeshInfo
        currentMeshInfo.removeDeviceByMeshAddress(currentNodeInfo!!.meshAddress)
        MeshCore.getInstance().saveMesh()
        currentNodeInfo = null

        // The callback is posted rather than called inline, so it runs after this method returns.
        Handler().post {
            LogHelper.w(TAG, "kickout timeout")
            currentKickOutFinishEventHandler?.invoke()
        }
    }

    fun kickOut(nodeInfo: NodeInfo, timeoutMs: Long = DEFAULT_TIMEOUT_MS, kickOutFinishEventHandler: () -> Unit) {
        startEvent()
        currentKickOutFinishEventHandler = kickOutFinishEventHandler
        currentNodeInfo = nodeInfo

        val meshAddress: Int = nodeInfo.meshAddress
        // Suppose the phone is connected to 0x0002. If nodeInfo.meshAddress is 0x0002, completion
        // waits for a disconnect; if it is 0x0005, completion waits for a NodeResetStatusMessage.
        kickDirect = meshAddress == MeshService.getInstance().directConnectedNodeAddress

        MeshService.getInstance().sendMeshMessage(NodeResetMessage(nodeInfo.meshAddress))

        // Drops any earlier kick-out's timer before arming this one.
        delayHandler.removeCallbacksAndMessages(null)
        delayHandler.postDelayed({
            onKickOutFinish()
        }, timeoutMs)
        LogHelper.i(TAG, "start kick out 0x${nodeInfo.meshAddress.toString(16)} for timeout: $timeoutMs, isDirect: $kickDirect")
    }
}
