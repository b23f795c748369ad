/*
 * Resolves a name to a mesh group or a single node, sends one on/off or lighting message to it,
 * and remembers what was targeted so the caller can act on it afterwards. Each public set or get
 * method passes a SIG model and a message-building lambda to checkSetComponent or
 * checkGetComponent. Those look the name up among groups first, then devices, work out the
 * destination address and how many responses to expect, and store the lambda's Boolean as result.
 * The caller then calls loadCb on the returned instance, which hands over the stored target only
 * when result is true. The target is held in instance fields, so each send should be followed by
 * its loadCb before the same object is used for another send.
 */
package com.evbenia.meshenginelib.manager

import com.evbenia.meshenginelib.TagObject
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.currentMeshInfo
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.UnitConvert
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.generic.OnOffGetMessage
import com.telink.ble.mesh.core.message.generic.OnOffSetMessage
import com.telink.ble.mesh.core.message.lighting.CtlGetMessage
import com.telink.ble.mesh.core.message.lighting.CtlSetMessage
import com.telink.ble.mesh.core.message.lighting.HslGetMessage
import com.telink.ble.mesh.core.message.lighting.HslSetMessage
import com.telink.ble.mesh.core.message.lighting.LightnessGetMessage
import com.telink.ble.mesh.core.message.lighting.LightnessSetMessage

class ComponentChecker(val name: String): TagObject() {
    /**
     * The group or node found by the last check; loadCb clears it so the object is not held
     * between sends.
     */
    private var component: Any? = null
    private var isGroup = false
    /**
     * The value returned by the last message lambda, or false when the name matched neither a
     * group nor a device; loadCb reads it.
     */
    private var result = false
    private fun getAppKeyIndex(): Int {
        // Every message is sent with the current mesh's default application key index.
        return MeshCore.instance.currentMeshInfo.defaultAppKeyIndex
    }

    private fun getDeviceAddress(model: MeshSigModel, nodeInfo: NodeInfo): Int {
        // For a single node the destination is the element address that hosts the given SIG model,
        // so a lightness set reaches the element that implements that model, not necessarily the
        // node's primary element.
        return nodeInfo.getTargetEleAdr(model.modelId)
    }

    private fun checkSetComponent(model: MeshSigModel,
                                  ack: Boolean,
                                  transitionTimeMs: Int,
                                  delayTimeMs: Int,
                                  onCheck: (meshAddress: Int, rspMax: Int, appKeyIndex: Int, transitionTime: Byte, delayTime: Byte) -> Boolean): ComponentChecker {
        // Groups are checked before devices, so a name shared by a group and a device always
        // resolves to the group.
        if(MeshGroupManager.existGroupByName(name)) {
            val group = MeshGroupManager.getGroupByName(name)!!
            val meshAdr = group.address
            // With ack, the expected response count is the number of online group members, so 3
            // online members gives rspMax 3; without ack it is 0 and no responses are awaited.
            val rspMax = if(ack) MeshGroupHelper.getOnlineMemberList(group).size else 0
            component = group
            isGroup = true
            // Millisecond times are converted to the one-byte encoded transition and delay values
            // before the lambda builds its message.
            result = onCheck(meshAdr, rspMax, getAppKeyIndex(), UnitConvert.transitionTimeMsToData(transitionTimeMs), UnitConvert.delayTimeMsToData(delayTimeMs))
        } else if(MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)!!
            val meshAdr = getDeviceAddress(model, device)
            // A single node answers at most once, so rspMax is 1 with ack and 0 without.
            val rspMax = if(ack) 1 else 0
            component = device
            isGroup = false
            result = onCheck(meshAdr, rspMax, getAppKeyIndex(), UnitConvert.transitionTimeMsToData(transitionTimeMs), UnitConvert.delayTimeMsToData(delayTimeMs))
        } else {
            // For an unknown name nothing is sent and component and isGroup are left untouched;
            // loadCb skips them because result is false.
            result = false
        }
        // Returning the instance lets the caller chain loadCb directly onto the send.
        return this;
    }

    private fun checkGetComponent(model: MeshSigModel, onCheck: (meshAddress: Int, rspMax: Int, appKeyIndex: Int) -> Boolean): ComponentChecker {
        if(MeshGroupManager.existGroupByName(name)) {
            val group = MeshGroupManager.getGroupByName(name)!!
            val meshAdr = group.address
            // There is no ack flag for get requests: a reply is always expected, so rspMax is the
            // online member count, or 1 for a single node.
            val rspMax = MeshGroupHelper.getOnlineMemberList(group).size
            component = group
            isGroup = true
            result = onCheck(meshAdr, rspMax, getAppKeyIndex())
        } else if(MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)!!
            val meshAdr = getDeviceAddress(model, device)
            val rspMax = 1
            component = device
            isGroup = false
            result = onCheck(meshAdr, rspMax, getAppKeyIndex())
        } else {
            result = false
        }
        return this;
    }

    /**
     * Calls onLoad with the resolved target and whether it is a group only when result is true;
     * component is reset to null either way, so the target is handed out at most once per send.
     */
    fun loadCb(onLoad: (component: Any, isGroup: Boolean) -> Unit): Boolean {
        if(result) {
            onLoad(component!!, isGroup)
        }
        component = null
        return result
    }

    fun setOnOff(onOff: Boolean, ack: Boolean, transitionTimeMs: Int, delayTimeMs: Int): ComponentChecker {
        return checkSetComponent(MeshSigModel.SIG_MD_G_ONOFF_S, ack, transitionTimeMs, delayTimeMs) {
            meshAdr, rspMax, appKeyIndex, transitionTime, delayTime ->
            val message = OnOffSetMessage.getSimple(meshAdr, appKeyIndex, if(onOff) 1 else 0, ack, rspMax).apply {
                setTransitionTime(transitionTime)
                setDelay(delayTime)
                isComplete = true
            }
            LogHelper.i(TAG, "setOnOff $onOff , meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, ack: $ack, rspMax: $rspMax, transTime: 0x${transitionTime.toInt().toString(16)}, delayTime: 0x${delayTime.toInt().toString(16)}")
            // sendMsg's Boolean is the lambda's last expression, so it becomes the checker's
            // result.
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun getOnOff(): ComponentChecker {
        return checkGetComponent(MeshSigModel.SIG_MD_G_ONOFF_S) { meshAdr, rspMax, appKeyIndex ->
            val message = OnOffGetMessage.getSimple(meshAdr, appKeyIndex, rspMax)
            LogHelper.i(TAG, "getOnOff meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, rspMax: $rspMax")
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun setLightness(lightness: Int, ack: Boolean, transitionTimeMs: Int, delayTimeMs: Int): ComponentChecker {
        // The lightness model decides which element of a single node is addressed.
        return checkSetComponent(MeshSigModel.SIG_MD_LIGHTNESS_S, ack, transitionTimeMs, delayTimeMs) {
                meshAdr, rspMax, appKeyIndex, transitionTime, delayTime ->
            val message = LightnessSetMessage.getSimple(meshAdr, appKeyIndex, lightness, ack, rspMax).apply {
                setTransitionTime(transitionTime)
                setDelay(delayTime)
                isComplete = true
            }
            LogHelper.i(TAG, "setLightness $lightness , meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, ack: $ack, rspMax: $rspMax, transTime: 0x${transitionTime.toInt().toString(16)}, delayTime: 0x${delayTime.toInt().toString(16)}")
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun getLightness(): ComponentChecker {
        return checkGetComponent(MeshSigModel.SIG_MD_LIGHTNESS_S) { meshAdr, rspMax, appKeyIndex ->
            val message = LightnessGetMessage.getSimple(meshAdr, appKeyIndex, rspMax)
            LogHelper.i(TAG, "getLightness meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, rspMax: $rspMax")
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun setCTL(lightness: Int, temp: Int, deltaUV: Int, ack: Boolean, transitionTimeMs: Int, delayTimeMs: Int): ComponentChecker {
        return checkSetComponent(MeshSigModel.SIG_MD_LIGHT_CTL_S, ack, transitionTimeMs, delayTimeMs) {
                meshAdr, rspMax, appKeyIndex, transitionTime, delayTime ->
            val message = CtlSetMessage.getSimple(meshAdr, appKeyIndex, lightness, temp, deltaUV, ack, rspMax).apply {
                setTransitionTime(transitionTime)
                setDelay(delayTime)
                isComplete = true
            }
            LogHelper.i(TAG, "setCTL $lightness $temp , meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, ack: $ack, rspMax: $rspMax, transTime: 0x${transitionTime.toInt().toString(16)}, delayTime: 0x${delayTime.toInt().toString(16)}")
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun getCTL(): ComponentChecker {
        return checkGetComponent(MeshSigModel.SIG_MD_LIGHT_CTL_S) { meshAdr, rspMax, appKeyIndex ->
            val message = CtlGetMessage.getSimple(meshAdr, appKeyIndex, rspMax)
            LogHelper.i(TAG, "getCTL meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, rspMax: $rspMax")
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun setHSL(hue: Int, saturation: Int, lightness: Int, ack: Boolean, transitionTimeMs: Int, delayTimeMs: Int): ComponentChecker {
        return checkSetComponent(MeshSigModel.SIG_MD_LIGHT_HSL_S, ack, transitionTimeMs, delayTimeMs) {
                meshAdr, rspMax, appKeyIndex, transitionTime, delayTime ->
            val message = HslSetMessage.getSimple(meshAdr, appKeyIndex, lightness, hue, saturation, ack, rspMax).apply {
                setTransitionTime(transitionTime)
                setDelay(delayTime)
                isComplete = true
            }
            LogHelper.i(TAG, "setHSL $hue $saturation $lightness , meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, ack: $ack, rspMax: $rspMax, transTime: 0x${transitionTime.toInt().toString(16)}, delayTime: 0x${delayTime.toInt().toString(16)}")
            MeshServiceHelper.sendMsg(message)
        }
    }

    fun getHSL(): ComponentChecker {
        return checkGetComponent(MeshSigModel.SIG_MD_LIGHT_HSL_S) { meshAdr, rspMax, appKeyIndex ->
            val message = HslGetMessage.getSimple(meshAdr, appKeyIndex, rspMax)
            LogHelper.i(TAG, "getHSL meshAdr: 0x${meshAdr.toString(16)}, appIndex: $appKeyIndex, rspMax: $rspMax")
            MeshServiceHelper.sendMsg(message)
        }
    }
}
