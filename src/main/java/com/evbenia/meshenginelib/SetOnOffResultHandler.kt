package com.evbenia.meshenginelib

import com.evbenia.meshenginelib.telinkbase.model.NodeInfo

/** Hands the on/off status of a SetOnOffCallback's device to its engine. */
internal class SetOnOffResultHandler(private val onOffCallback: SetOnOffCallback, private val command: MeshCommand) :
    (Boolean, NodeInfo, Int) -> Unit {
    override fun invoke(success: Boolean, nodeInfo: NodeInfo, status: Int) {
        onOffCallback.engine.onOnOffResult(onOffCallback.onCompletion, command, success, onOffCallback.deviceName, status)
    }
}
