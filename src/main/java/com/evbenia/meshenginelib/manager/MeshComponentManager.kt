/*
 * Routes light status events from the mesh core to app callbacks, and sends on/off, lightness, CTL
 * and HSL commands to a device or group chosen by name. onInit registers one listener for ten
 * event types and creates a Handler. onEvent then logs each event and passes it to
 * onStatusChangeListener, and for the four light events also to a pending per-command callback.
 * The set and get methods store that callback as a pair of target and lambda, with one device slot
 * and one group slot per kind of command, so a newer command replaces the older callback of the
 * same kind. onRelease unregisters the listener, drops queued posts and clears every slot, so
 * onInit must run again before events are handled.
 */
package com.evbenia.meshenginelib.manager

import android.os.Handler
import com.evbenia.meshenginelib.apihelper.BaseHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeBrightnessStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeCTLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeHSLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeOnOffStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.UnitConvert
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.config.NodePhaseStatusGetMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent

object MeshComponentManager : BaseHelper() {
    /**
     * Pending group callbacks, one per kind of command. Each holds the group whose address is
     * matched against a reporting node's subList. onEvent never clears these, so the lambda fires
     * once for every member node that reports, until a new command or onRelease replaces it.
     */
    private var GCOnOffPair: Pair<GroupInfo, (Boolean, NodeInfo, Int) -> Unit>? = null
    private var GCBrightnessPair: Pair<GroupInfo, (Boolean, NodeInfo, Int, Int, Int) -> Unit>? = null
    private var GCCTLPair: Pair<GroupInfo, (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit>? = null
    private var GCHSLPair: Pair<GroupInfo, (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit>? = null
    /**
     * Pending device callbacks, one per kind of command. onEvent fires one only when the reporting
     * node's meshAddress equals the stored node's, then sets the slot to null, so each fires at
     * most once. While a device slot is set, the group slot of the same kind is not consulted.
     */
    private var DCOnOffPair: Pair<NodeInfo, (Boolean, NodeInfo, Int) -> Unit>? = null
    private var DCBrightnessPair: Pair<NodeInfo, (Boolean, NodeInfo, Int, Int, Int) -> Unit>? = null
    private var DCCTLPair: Pair<NodeInfo, (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit>? = null
    private var DCHSLPair: Pair<NodeInfo, (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit>? = null
    /**
     * Every registration passes the same listener, so all ten event types reach this object's
     * onEvent, which dispatches on the type string. A type added here needs a matching branch
     * there, and a branch with no registration here never runs.
     */
    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.instance.addEventListener(
            "com.evbenia.meshengine.EVENT_TYPE_CTL_STATUS_CHANGED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.evbenia.meshengine.EVENT_TYPE_HSL_STATUS_CHANGED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.evbenia.meshengine.EVENT_TYPE_ON_OFF_STATUS_CHANGED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.evbenia.meshengine.EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.telink.ble.mesh.EVENT_TYPE_AUTO_CONNECT_LOGIN",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.telink.ble.mesh.EVENT_TYPE_NETWORKD_INFO_UPDATE",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.telink.ble.mesh.EVENT_TYPE_NETWORKD_CRASHED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "com.evbenia.meshengine.EVENT_TYPE_NODE_PHASE_STATUS_CHANGED",
            eventListener
        )
        MeshCore.instance.addEventListener(
            "EVENT_RECONNECT_REACH_THRESHOLD",
            eventListener
        )
        // The no-argument Handler binds to the Looper of the thread calling onInit, so that thread
        // must have one, and all callbacks posted below run on it.
        eHandler = Handler()
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.instance.removeEventListener(eventListener)
        // Removing with a null token drops every queued post, so no listener or pair callback runs
        // after release, even for events posted just before.
        eHandler?.removeCallbacksAndMessages(null)
        eHandler = null
        onStatusChangeListener = null
        // Commands still awaiting a reply lose their callbacks here; those lambdas are never
        // invoked.
        DCOnOffPair = null
        DCBrightnessPair = null
        DCCTLPair = null
        DCHSLPair = null
        GCOnOffPair = null
        GCBrightnessPair = null
        GCCTLPair = null
        GCHSLPair = null
    }

    override fun onEvent(event: Event<String>) {
        when (event.type) {
            "EVENT_RECONNECT_REACH_THRESHOLD" -> {
                LogHelper.i(TAG, "onReconnectReachThreshold")
                // Every branch using eHandler!! relies on onInit having run and onRelease not yet
                // having run, because eHandler is non-null only in that span.
                eHandler!!.post {
                    onStatusChangeListener?.onReconnectReachThreshold()
                }
            }
            "com.evbenia.meshengine.EVENT_TYPE_ON_OFF_STATUS_CHANGED" -> {
                event as NodeOnOffStatusChangedEvent
                LogHelper.i(
                    TAG,
                    "OnOffEvent: src: 0x${
                        event.nodeInfo.meshAddress.toString(
                            16
                        )
                    }, status: ${event.status}"
                )
                eHandler!!.post {
                    onStatusChangeListener?.onOnOff(
                        event.nodeInfo,
                        event.status
                    )
                }
                // This is posted after the listener post, so on the handler thread onOnOff runs
                // before the pending command callback for the same event. Example: with
                // DCOnOffPair holding node 0x0005, a report from 0x0006 is ignored and GCOnOffPair
                // is not checked at all. A report from 0x0005 invokes the lambda with true and
                // then clears the slot.
                eHandler!!.post {
                    if (DCOnOffPair != null) {
                        if (this.DCOnOffPair!!.first.meshAddress == event.nodeInfo.meshAddress) {
                            DCOnOffPair!!.second.invoke(
                                true,
                                event.nodeInfo,
                                event.status
                            )
                            DCOnOffPair = null
                        }
                    } else if (this.GCOnOffPair != null && event.nodeInfo.subList.contains(
                            this.GCOnOffPair!!.first.address
                        )
                    ) {
                        // Example: GCOnOffPair holds a group at 0xC001. Reports from nodes 0x0002
                        // and 0x0003, whose subLists both contain 0xC001, each invoke the lambda,
                        // and the slot stays set.
                        this.GCOnOffPair!!.second.invoke(true, event.nodeInfo, event.status)
                    }
                }
            }
            "com.evbenia.meshengine.EVENT_TYPE_CTL_STATUS_CHANGED" -> {
                event as NodeCTLStatusChangeEvent
                // The event carries the remaining transition time as a raw value. toByte keeps its
                // low eight bits before UnitConvert turns it into milliseconds, and that rTime is
                // what both the listener and the pair callback receive.
                val rTime = UnitConvert.dataToTransitionTimeMs(event.remainingTime.toByte())
                LogHelper.i(
                    TAG,
                    "CTLEvent: src: 0x${
                        event.nodeInfo.meshAddress.toString(
                            16
                        )
                    },${"" +
                            " lightness: ${event.presentLightness} -> ${event.targetLightness}," +
                            " temp: ${event.presentTemp} -> ${event.targetTemp}," +
                            " rTime: $rTime"}"
                )
                // The listener gets present lightness, present temp, target lightness, target
                // temp. The pair callback below gets present lightness, target lightness, present
                // temp, target temp. Code consuming either must follow its own order.
                eHandler!!.post {
                    onStatusChangeListener?.onCTL(
                        event.nodeInfo,
                        event.presentLightness,
                        event.presentTemp,
                        event.targetLightness,
                        event.targetTemp,
                        rTime
                    )
                }
                eHandler!!.post {
                    if (this.DCCTLPair != null) {
                        if (this.DCCTLPair!!.first.meshAddress == event.nodeInfo.meshAddress) {
                            this.DCCTLPair!!.second.invoke(
                                true,
                                event.nodeInfo,
                                event.presentLightness,
                                event.targetLightness,
                                event.presentTemp,
                                event.targetTemp,
                                rTime
                            )
                            DCCTLPair = null
                        }
                    } else if (this.GCCTLPair != null && event.nodeInfo.subList.contains(
                            this.GCCTLPair!!.first.address
                        )
                    ) {
                        this.GCCTLPair!!.second.invoke(
                            true,
                            event.nodeInfo,
                            event.presentLightness,
                            event.targetLightness,
                            event.presentTemp,
                            event.targetTemp,
                            rTime
                        )
                    }
                }
            }

            "com.evbenia.meshengine.EVENT_TYPE_NODE_PHASE_STATUS_CHANGED" -> {
                event as NodePhaseStatusChangedEvent
                // Unlike the light events, this call is not posted. It runs on whichever thread
                // delivered the event and passes the whole event object through, without logging.
                onStatusChangeListener?.onNodePhaseStatus(event)
            }

            "com.evbenia.meshengine.EVENT_TYPE_HSL_STATUS_CHANGED" -> {
                event as NodeHSLStatusChangeEvent
                // This uses the same conversion as the CTL branch. HSL reports have no present and
                // target split, so only single hue, saturation and lightness values are forwarded.
                val rTime = UnitConvert.dataToTransitionTimeMs(event.remainingTime.toByte())
                LogHelper.i(
                    TAG,
                    "HSLEvent: src: 0x${
                        event.nodeInfo.meshAddress.toString(
                            16
                        )
                    },${"" +
                            " hue: ${event.hue} , sat: ${event.saturation}, lightness: ${event.lightness}, rTime: $rTime"}"
                )
                eHandler!!.post {
                    onStatusChangeListener?.onHSL(
                        event.nodeInfo,
                        event.hue,
                        event.saturation,
                        event.lightness,
                        rTime
                    )
                }
                eHandler!!.post {
                    if (this.DCHSLPair != null) {
                        if (this.DCHSLPair!!.first.meshAddress == event.nodeInfo.meshAddress) {
                            this.DCHSLPair!!.second.invoke(
                                true,
                                event.nodeInfo,
                                event.hue,
                                event.saturation,
                                event.lightness,
                                rTime
                            )
                            DCHSLPair = null
                        }
                    } else if (this.GCHSLPair != null && event.nodeInfo.subList.contains(
                            this.GCHSLPair!!.first.address
                        )
                    ) {
                        this.GCHSLPair!!.second.invoke(
                            true,
                            event.nodeInfo,
                            event.hue,
                            event.saturation,
                            event.lightness,
                            rTime
                        )
                    }
                }
            }
            "com.evbenia.meshengine.EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED" -> {
                event as NodeBrightnessStatusChangeEvent
                val rTime = UnitConvert.dataToTransitionTimeMs(event.remainingTime.toByte())
                LogHelper.i(
                    TAG,
                    "LightnessEvent: src: 0x${
                        event.nodeInfo.meshAddress.toString(
                            16
                        )
                    },${"" +
                            " lightness: ${event.presentLightness} -> ${event.targetLightness}, rTime: $rTime"}"
                )
                eHandler!!.post {
                    onStatusChangeListener?.onLightness(
                        event.nodeInfo,
                        event.presentLightness,
                        event.targetLightness,
                        rTime
                    )
                }
                // The pair callback gets present lightness, target lightness and rTime in the same
                // order as onLightness, matching the five-argument lambda stored by setLightness
                // and getBrightness.
                eHandler!!.post {
                    if (this.DCBrightnessPair != null) {
                        if (this.DCBrightnessPair!!.first.meshAddress == event.nodeInfo.meshAddress) {
                            this.DCBrightnessPair!!.second.invoke(
                                true,
                                event.nodeInfo,
                                event.presentLightness,
                                event.targetLightness,
                                rTime
                            )
                            DCBrightnessPair = null
                        }
                    } else if (this.GCBrightnessPair != null && event.nodeInfo.subList.contains(
                            this.GCBrightnessPair!!.first.address
                        )
                    ) {
                        this.GCBrightnessPair!!.second.invoke(
                            true,
                            event.nodeInfo,
                            event.presentLightness,
                            event.targetLightness,
                            rTime
                        )
                    }
                }
            }
            "com.telink.ble.mesh.EVENT_TYPE_NETWORKD_INFO_UPDATE" -> {
                event as NetworkInfoUpdateEvent
                LogHelper.i(TAG, "on network info updated")
                // Forwards the IV index and sequence number carried by the update, on the handler
                // thread.
                eHandler!!.post {
                    onStatusChangeListener?.onMeshSeqChanged(
                        event.ivIndex,
                        event.sequenceNumber
                    )
                }
            }
            "com.telink.ble.mesh.EVENT_TYPE_AUTO_CONNECT_LOGIN" -> {
                LogHelper.i(TAG, "onProxyConnect")
                eHandler!!.post {
                    // Auto-connect login and disconnect both map onto onProxyConnect, with true
                    // and false respectively.
                    onStatusChangeListener?.onProxyConnect(true)
                    LogHelper.i(TAG, "onStatusChangeListener onProxyConnect")
                }
            }
            "com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED" -> {
                LogHelper.i(TAG, "onProxyDisConnect")
                eHandler!!.post {
                    onStatusChangeListener?.onProxyConnect(false)
                }
            }
            "com.telink.ble.mesh.EVENT_TYPE_NETWORKD_CRASHED" -> {
                LogHelper.i(TAG, "on network crashed")
                // Called directly rather than posted, so the listener runs on the thread that
                // delivered the event.
                onStatusChangeListener?.onMeshCrashed()
            }
        }
    }

    /**
     * Created in onInit and set to null in onRelease; every posted callback goes through it.
     */
    private var eHandler: Handler? = null
    /**
     * Receives every handled status event, whichever command caused it, and may be replaced at any
     * time. onRelease resets it to null. While it is null, light events still reach the pending
     * pair callbacks.
     */
    var onStatusChangeListener: OnStatusChangeListener? = null


    /**
     * 公共接口：设置开关
     */
    fun setOnOff(
        name: String,
        onOff: Boolean,
        ack: Boolean,
        transitionTimeMs: Int = 0,
        delayTimeMs: Int = 0,
        cb: (Boolean, NodeInfo, Int) -> Unit
    ): Boolean {
        checkInit()
        // The lambda given to loadCb receives the component and a group flag, and stores cb in the
        // group or device on/off slot. A second call before the reply replaces the first callback,
        // which then never fires. The Boolean returned is whatever loadCb yields.
        return ComponentChecker(name).setOnOff(onOff, ack, transitionTimeMs, delayTimeMs)
            .loadCb { component, isGroup ->
                if (isGroup) {
                    this.GCOnOffPair = (component as GroupInfo) to cb
                } else {
                    this.DCOnOffPair = (component as NodeInfo) to cb
                }
            }
    }

    /**
     * 公共接口：获取开关状态
     */
    fun getOnOff(name: String, cb: (Boolean, NodeInfo, Int) -> Unit): Boolean {
        checkInit()
        // This shares the on/off slots with setOnOff, so a status report answering either request
        // reaches whichever callback was stored last.
        return ComponentChecker(name).getOnOff().loadCb { component, isGroup ->
            if (isGroup) {
                this.GCOnOffPair = (component as GroupInfo) to cb
            } else {
                this.DCOnOffPair = (component as NodeInfo) to cb
            }
        }
    }


    /**
     * 设置灯的亮度
     */
    fun setLightness(
        name: String,
        lightness: Int,
        ack: Boolean,
        transitionTime: Int = 0,
        delayTimeMs: Int = 0,
        cb: (Boolean, NodeInfo, Int, Int, Int) -> Unit
    ): Boolean {
        return ComponentChecker(name).setLightness(lightness, ack, transitionTime, delayTimeMs)
            .loadCb { component, isGroup ->
                if (isGroup) {
                    // as binds tighter than the infix to, so this reads (component as GroupInfo)
                    // to cb, the same pair as the parenthesised form in setOnOff.
                    this.GCBrightnessPair = component as GroupInfo to cb
                } else {
                    this.DCBrightnessPair = component as NodeInfo to cb
                }
            }
    }

    /**
     * 获取灯的亮度
     */
    fun getBrightness(name: String, cb: (Boolean, NodeInfo, Int, Int, Int) -> Unit): Boolean {
        // Reuses the brightness slots that setLightness fills; replies are delivered by the
        // brightness status branch of onEvent.
        return ComponentChecker(name).getLightness()
            .loadCb { component, isGroup ->
                if (isGroup) {
                    this.GCBrightnessPair = component as GroupInfo to cb
                } else {
                    this.DCBrightnessPair = component as NodeInfo to cb
                }
            }
    }


    /**
     * 设置灯的CTL
     */
    fun setCTL(
        name: String,
        lightness: Int,
        temp: Int,
        deltaUV: Int,
        ack: Boolean,
        transitionTime: Int = 0,
        delayTimeMs: Int = 0,
        cb: (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit
    ): Boolean {
        // The stored lambda later receives lightness and temperature values in present, target,
        // present, target order, not in the order of this method's parameters.
        return ComponentChecker(name)
            .setCTL(lightness, temp, deltaUV, ack, transitionTime, delayTimeMs)
            .loadCb { component, isGroup ->
                if (isGroup) {
                    this.GCCTLPair = component as GroupInfo to cb
                } else {
                    this.DCCTLPair = component as NodeInfo to cb
                }
            }
    }

    /**
     * 获取灯的CTL
     */
    fun getCTL(name: String, cb: (Boolean, NodeInfo, Int, Int, Int, Int, Int) -> Unit): Boolean {
        return ComponentChecker(name).getCTL().loadCb { component, isGroup ->
            if (isGroup) {
                this.GCCTLPair = component as GroupInfo to cb
            } else {
                this.DCCTLPair = component as NodeInfo to cb
            }
        }
    }

    /**
     * 设置灯的HSL
     */
    fun setHSL(
        name: String,
        hue: Int,
        sat: Int,
        lightness: Int,
        ack: Boolean,
        transitionTime: Int = 0,
        delayTimeMs: Int = 0,
        cb: (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit
    ): Boolean {
        // The pair callback receives hue, saturation, lightness and the remaining time in
        // milliseconds, matching this method's argument order.
        return ComponentChecker(name)
            .setHSL(hue, sat, lightness, ack, transitionTime, delayTimeMs)
            .loadCb { component, isGroup ->
                if (isGroup) {
                    this.GCHSLPair = component as GroupInfo to cb
                } else {
                    this.DCHSLPair = component as NodeInfo to cb
                }
            }
    }

    /**
     * 获取灯的HSL
     */
    fun getHSL(name: String, cb: (Boolean, NodeInfo, Int, Int, Int, Int) -> Unit): Boolean {
        return ComponentChecker(name).getHSL().loadCb { component, isGroup ->
            if (isGroup) {
                this.GCHSLPair = component as GroupInfo to cb
            } else {
                this.DCHSLPair = component as NodeInfo to cb
            }
        }
    }


    /**
     * 发送读取节点 phase 状态的命令
     */
    fun sendGetNodePhaseCommand(name: String) {
        // Only devices are searched, not groups, and device!! throws if no device has this name.
        // No callback is stored: the reply comes back through the node phase event and
        // onNodePhaseStatus.
        val device = MeshDeviceManager.getDeviceByName(name)
        val message = NodePhaseStatusGetMessage(device!!.meshAddress)
        MeshServiceHelper.sendMsg(message)
    }


    /**
     * 通信检测 sig 类型
     */
    fun supportSigModel(name: String, model: MeshSigModel): Boolean {
        // Device names are checked before group names, so a name used by both resolves to the
        // device. A name matching neither gives false.
        return if (MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)
            MeshDeviceHelper.supportSigModel(device!!, model)
        } else if (MeshGroupManager.existGroupByName(name)) {
            val group = MeshGroupManager.getGroupByName(name)
            MeshGroupHelper.supportSigModel(group!!, model)
        } else {
            false
        }
    }

    /**
     * 通信检测 厂商 类型
     */
    fun supportVendorSpec(name: String): Boolean {
        // Uses the same device-first lookup as supportSigModel and delegates to the vendor check
        // of the device or group helper.
        return if (MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)
            MeshDeviceHelper.supportVendorSpec(device!!)
        } else if (MeshGroupManager.existGroupByName(name)) {
            val group = MeshGroupManager.getGroupByName(name)
            MeshGroupHelper.supportVendorSpec(group!!)
        } else {
            false
        }
    }

    /**
     * 通信检测 厂商 model 类型
     */
    fun supportVendorSpec(name: String, modelId: Int): Boolean {
        // This overload also passes a vendor model id to the helper. The lookup order and the
        // false result for unknown names stay the same.
        return if (MeshDeviceManager.existDeviceByName(name)) {
            val device = MeshDeviceManager.getDeviceByName(name)
            MeshDeviceHelper.supportVendorSpec(device!!, modelId)
        } else if (MeshGroupManager.existGroupByName(name)) {
            val group = MeshGroupManager.getGroupByName(name)
            MeshGroupHelper.supportVendorSpec(group!!, modelId)
        } else {
            false
        }
    }


    /**
     * Callbacks for every status event onEvent handles. All run on the handler's thread except
     * onNodePhaseStatus and onMeshCrashed, which run on the thread that delivers the event.
     */
    interface OnStatusChangeListener {
        fun onProxyConnect(isConnected: Boolean)
        fun onOnOff(nodeInfo: NodeInfo, status: Int)
        /**
         * remainingTime is in milliseconds, converted from the raw report value; the same holds
         * for onCTL and onHSL.
         */
        fun onLightness(nodeInfo: NodeInfo, presentLightness: Int, targetLightness: Int, remainingTime: Int)
        /**
         * Arguments arrive as present lightness, present temp, target lightness, target temp, then
         * remaining time.
         */
        fun onCTL(
            nodeInfo: NodeInfo,
            presentLightness: Int,
            presentTemp: Int,
            targetLightness: Int,
            targetTemp: Int,
            remainingTime: Int
        )

        fun onMeshCrashed()
        fun onHSL(nodeInfo: NodeInfo, hue: Int, saturation: Int, lightness: Int, remainingTime: Int)
        fun onNodePhaseStatus(event: NodePhaseStatusChangedEvent)
        fun onReconnectReachThreshold()
        /**
         * Receives the IV index and sequence number from the network info update event.
         */
        fun onMeshSeqChanged(ivIndex: Int, sequenceNumber: Int)
    }
}
