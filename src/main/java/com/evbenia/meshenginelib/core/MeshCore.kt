/*
 * Keeps the single process-wide mesh state and turns incoming mesh notifications into updates on
 * cached node data plus app-level events. MeshCore.init builds the one instance. Its constructor
 * counts starts in shared preferences, starts a background offline-check thread, and then loads
 * the last used mesh from its saved config file, or creates and saves a default mesh. After that,
 * handlers inherited from BaseMeshCore find the node by its source address, write onOff, lum or
 * temp, and dispatch a specific event. A single refresh event follows when a node's cached state
 * changed.
 */
package com.evbenia.meshenginelib.core

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.db.dao.SettingDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.SharedPreferenceHelper
import com.evbenia.meshenginelib.telinkbase.model.AppSettings
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeBrightnessStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeCTLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeHSLStatusChangeEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeOnOffStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.NodeStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.UnitConvert
import com.telink.ble.mesh.core.Encipher
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.NotificationMessage
import com.telink.ble.mesh.core.message.config.NodePhaseStatusMessage
import com.telink.ble.mesh.core.message.generic.LevelStatusMessage
import com.telink.ble.mesh.core.message.generic.OnOffStatusMessage
import com.telink.ble.mesh.core.message.lighting.CtlStatusMessage
import com.telink.ble.mesh.core.message.lighting.CtlTemperatureStatusMessage
import com.telink.ble.mesh.core.message.lighting.HslStatusMessage
import com.telink.ble.mesh.core.message.lighting.LightnessStatusMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent
import com.telink.ble.mesh.util.Arrays
import com.telink.ble.mesh.util.FileSystem

/**
 * The constructor is private, so instances come only from the companion's init. The constructor's
 * work depends on the given Context being usable for preferences and file reads.
 */
class MeshCore private constructor(ctx: Context) : BaseMeshCore() {
    /**
     * Gives the property getter the JVM name context so it does not clash with the explicit
     * getContext() function below.
     */
    @get:JvmName("context")
    var context: Context = ctx
        private set

    /** The call form the helpers and the app use. */
    fun getContext(): Context = context
    /**
     * This is null while no mesh is attached, before loading and after close, remove or release.
     * The handlers and getCurrentMeshInfo dereference it with !!, so they throw if it is read
     * while null.
     */
    private var currentMeshInfo: MeshInfo? = null

    /**
     * The thread is created with the object but only started in init. It is quit by release and is
     * never restarted on the same instance.
     */
    private val offlineCheckThread: HandlerThread = HandlerThread("offline check thread")
    private var offlineCheckHandler: Handler? = null
    /**
     * Sends the general refresh event, with the Context as source and the changed node as payload.
     * Each status handler calls it at most once per incoming message.
     */
    private fun onNodeInfoStatusChanged(nodeInfo: NodeInfo) {
        dispatchEvent(
            NodeStatusChangedEvent(
                context,
                "com.telink.ble.mesh.EVENT_TYPE_NODE_STATUS_CHANGED",
                nodeInfo
            )
        )
    }

    init {
        LogHelper.i(TAG, "MeshCore init")
        // The counter is read, raised by one and written back, so it holds how many times an
        // instance has been built. Example: a stored value of 2 is written back as 3.
        val meshCoreInitCount = SharedPreferenceHelper.getMeshCoreInitCount(context)
        LogHelper.i(TAG, "MeshCore init count = $meshCoreInitCount")
        val nextCount = meshCoreInitCount + 1
        SharedPreferenceHelper.setMeshCoreInitCount(context, nextCount)
        if (offlineCheckHandler == null) {
            // The thread must be started before its looper is read. The handler then runs posted
            // work on that thread, not on the caller's.
            offlineCheckThread.start()
            offlineCheckHandler = Handler(offlineCheckThread.looper)
        }

        // The order matters: the mesh is loaded first, so that currentMeshInfo is set before any
        // event reaches onEventHandle.
        loadDefaultMesh()
        closePErrorDialog()
        testEncipher()

    }

    private fun loadDefaultMesh() {
        LogHelper.i(TAG, "loadDefaultMesh")
        // The settings key LAST_MESH_NAME is written by updateMesh, so a restart reopens the last
        // mesh that was set. With no stored name, the default network name is used.
        val name =
            if (SettingDaoHelper.exist(LAST_MESH_NAME)) SettingDaoHelper.getValue(LAST_MESH_NAME)
            else DEFAULT_MESH_NETWORK_NAME
        LogHelper.i(TAG, "loadDefaultMesh $name")
        val meshInfo: MeshInfo

        if (MeshConfigFileDaoHelper.existMeshConfig(name)) {
            val filename = MeshConfigFileDaoHelper.getMeshConfigFilePath(name)
            // A missing or unreadable file yields null here. That case is handled below instead of
            // failing the start.
            val storedMeshInfo: MeshInfo? = FileSystem.readAsObject(context, filename) as MeshInfo?
            if (storedMeshInfo == null) {
                LogHelper.i(TAG, "cannot read MeshInfo from $filename")
                // This fallback always builds the default network, even when a different stored
                // name was looked up. Example: the stored name Home with an unreadable file gives
                // a new mesh under DNetwork, not Home.
                meshInfo =
                    createNewMesh(DEFAULT_MESH_NETWORK_NAME, DEFAULT_MESH_PROVISION_NAME)
            } else {
                LogHelper.i(TAG, "read MeshInfo from $filename")
                meshInfo = storedMeshInfo
            }
        } else {
            LogHelper.i(TAG, "not existMeshConfig $name")
            meshInfo =
                createNewMesh(DEFAULT_MESH_NETWORK_NAME, DEFAULT_MESH_PROVISION_NAME)
        }


        // Every path above assigns meshInfo, so after init a mesh is always attached.
        currentMeshInfo = meshInfo
    }

    /**
     * Suppresses the hidden API warning dialog on Android 9.0 and above.
     */
    private fun closePErrorDialog() {
        // Versions up to O_MR1 return at once, so the reflection below runs only on newer
        // versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            return
        }
        try {
            // Looks up a private constructor of the framework class PackageParser$Package and
            // makes it accessible. Any failure is printed and ignored, so the constructor goes on.
            val clazz = Class.forName("android.content.pm.PackageParser\$Package")
            val constructor = clazz.getDeclaredConstructor(String::class.java)
            constructor.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val currentActivityThreadMethod = activityThread.getDeclaredMethod("currentActivityThread")
            currentActivityThreadMethod.isAccessible = true
            // Gets the running ActivityThread through its static method, then sets its private
            // mHiddenApiWarningShown flag to true on that object. A failure is printed and
            // ignored, as above.
            val currentActivityThread = currentActivityThreadMethod.invoke(null)
            val mHiddenApiWarningShown = activityThread.getDeclaredField("mHiddenApiWarningShown")
            mHiddenApiWarningShown.isAccessible = true
            mHiddenApiWarningShown.setBoolean(currentActivityThread, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Computes an AES-CMAC over a fixed 16-byte key and 16-byte message and only logs the result
     * as hex. Nothing else reads the output.
     */
    private fun testEncipher() {
        val key = byteArrayOf(
            0x00.toByte(),
            0x01.toByte(),
            0x02.toByte(),
            0x03.toByte(),
            0x04.toByte(),
            0x05.toByte(),
            0x06.toByte(),
            0x07.toByte(),
            0x08.toByte(),
            0x09.toByte(),
            0x0A.toByte(),
            0x0B.toByte(),
            0x0C.toByte(),
            0x0D.toByte(),
            0x0E.toByte(),
            0x0F.toByte()
        )
        val data = byteArrayOf(
            0x01.toByte(),
            0x23.toByte(),
            0x45.toByte(),
            0x67.toByte(),
            0x89.toByte(),
            0x01.toByte(),
            0x22.toByte(),
            0x23.toByte(),
            0x34.toByte(),
            0x45.toByte(),
            0x56.toByte(),
            0x67.toByte(),
            0x78.toByte(),
            0x89.toByte(),
            0x90.toByte(),
            0x02.toByte()
        )
        val aes: ByteArray = Encipher.aesCmac(key, data)
        LogHelper.d(TAG, "aes: ${Arrays.bytesToHexString(aes, ",0x")}")

    }


    override fun onStatusNotificationEvent(event: StatusNotificationEvent) {
        // Writes a lightness into the node and reports whether onOff or lum changed. Any value
        // above 0 means on. Example: with lightness 0 the node gets onOff 0; with lightness 40 on
        // a node that already has onOff 1 and lum 40, it returns false.
        val updateLevel: (NodeInfo, Int) -> Boolean = { node, lightness ->
            var changed = false
            changed = node.onOff != if (lightness > 0) 1 else 0
            node.onOff = if (lightness > 0) 1 else 0
            if (node.lum != lightness) {
                node.lum = lightness
                changed = true
            }
            changed
        }
        // Writes temp only when it differs and returns whether it did.
        val updateTemp: (NodeInfo, Int) -> Boolean = { node, temp ->
            var changed = false
            if (node.temp != temp) {
                node.temp = temp
                changed = true
            }
            changed
        }
        val notificationMessage: NotificationMessage = event.notificationMessage
        // Notifications with no parsed status message are dropped here, with no event.
        val statusMessage = notificationMessage.statusMessage ?: return
        var nodeUpdated: NodeInfo? = null
        // This is the mesh address of the sender. Most branches below match it against a node's
        // meshAddress.
        val src: Int = notificationMessage.src
        if (statusMessage is OnOffStatusMessage) {
            val statusMsg: OnOffStatusMessage = statusMessage
            // When the message is complete, the target value is used; otherwise the present value
            // is used. Example: complete with target 1 and present 0 gives 1.
            val tarVal: Byte =
                if (statusMsg.isComplete) statusMsg.targetOnOff else statusMsg.presentOnOff
            val nodeInfo: NodeInfo =
                currentMeshInfo!!.nodes.stream()
                    .filter {
                        it.meshAddress == src
                    }
                    .findFirst().orElse(null) ?: return
            if (nodeInfo.onOff != tarVal.toInt()) {
                nodeInfo.onOff = tarVal.toInt()
                nodeUpdated = nodeInfo
            }
            // The on/off event is sent even when the cached value did not change. Only the later
            // refresh event depends on a change.
            dispatchEvent(
                NodeOnOffStatusChangedEvent(
                    this,
                    "com.evbenia.meshengine.EVENT_TYPE_ON_OFF_STATUS_CHANGED",
                    nodeInfo,
                    tarVal.toInt()
                )
            )
        } else if (statusMessage is LevelStatusMessage) {
            val levelStatusMsg: LevelStatusMessage = statusMessage
            // The level is taken as target or present, in the same way as above, narrowed to Short
            // and converted to lum. This branch sends no level-specific event.
            val level: Short =
                (if (levelStatusMsg.isComplete) levelStatusMsg.getTargetLevel() else levelStatusMsg.presentLevel.toInt()).toShort()
            val value = UnitConvert.level2lum(level)
            // Unlike the other branches, this one scans every node and matches src against element
            // addresses, not the node address. Only the last node changed here is reported by the
            // final refresh.
            for (node in currentMeshInfo!!.nodes) {
                // Nodes without composition data are skipped and never match here.
                if (node.compositionData == null) {
                    continue
                }
                val targetLightnessEle: Int =
                    node.getTargetEleAdr(MeshSigModel.SIG_MD_LIGHTNESS_S.modelId)
                if (targetLightnessEle == src) {
                    if (updateLevel(node, value)) {
                        nodeUpdated = node
                    }
                } else {
                    val targetTempEle: Int =
                        node.getTargetEleAdr(MeshSigModel.SIG_MD_LIGHT_CTL_TEMP_S.modelId)
                    // When src is the node's CTL temperature element, the converted value is
                    // stored as temp, and only when it differs.
                    if (targetTempEle == src && node.temp != value) {
                        node.temp = value
                        nodeUpdated = node
                    }
                }
            }
        } else if (statusMessage is CtlStatusMessage) {
            val ctlStatusMsg: CtlStatusMessage = statusMessage
            val nodeInfo: NodeInfo =
                currentMeshInfo!!.nodes!!.stream().filter {
                    it.meshAddress == src
                }.findFirst().orElse(null) ?: return
            // Lightness is converted to lum and temperature to the temp100 unit before caching.
            // Each uses its target value when the message is complete and its present value
            // otherwise.
            if (updateLevel(
                    nodeInfo, UnitConvert.lightness2lum(
                        if (ctlStatusMsg.isComplete) ctlStatusMsg.getTargetLightness() else ctlStatusMsg.presentLightness
                    )
                )
            ) {
                nodeUpdated = nodeInfo
            }
            // update temp
            if (updateTemp(
                    nodeInfo, UnitConvert.tempToTemp100(
                        if (ctlStatusMsg.isComplete) ctlStatusMsg.getTargetTemperature() else ctlStatusMsg.getPresentTemperature()
                    )
                )
            ) {
                nodeUpdated = nodeInfo
            }
            // The event carries the raw present and target lightness and temperature plus the
            // remaining time, whatever the state of the complete flag.
            dispatchEvent(
                NodeCTLStatusChangeEvent(
                    this,
                    "com.evbenia.meshengine.EVENT_TYPE_CTL_STATUS_CHANGED", nodeInfo
                )
                    .setLightness(
                        ctlStatusMsg.getPresentLightness(),
                        ctlStatusMsg.getTargetLightness()
                    )
                    .setTemp(
                        ctlStatusMsg.getPresentTemperature(),
                        ctlStatusMsg.getTargetTemperature()
                    )
                    .setRemainingTime(ctlStatusMsg.getRemainingTime().toInt())
            )
        } else if (statusMessage is LightnessStatusMessage) {
            val brightnessGetStatusMsg: LightnessStatusMessage = statusMessage
            val nodeInfo =
                currentMeshInfo!!.nodes.stream().filter {
                    it.meshAddress == src
                }.findFirst().orElse(null) ?: return
            // This is the same target-or-present choice and lum conversion as the CTL branch, but
            // temp is left untouched.
            if (updateLevel(
                    nodeInfo,
                    UnitConvert.lightness2lum(
                        if (brightnessGetStatusMsg.isComplete) brightnessGetStatusMsg.getTargetLightness() else brightnessGetStatusMsg.presentLightness
                    )
                )
            ) {
                nodeUpdated = nodeInfo
            }
            dispatchEvent(
                NodeBrightnessStatusChangeEvent(
                    this,
                    "com.evbenia.meshengine.EVENT_TYPE_BRIGHTNESS_STATUS_CHANGED", nodeInfo
                )
                    .setLightness(
                        brightnessGetStatusMsg.getPresentLightness(),
                        brightnessGetStatusMsg.getTargetLightness()
                    )
                    .setRemainingTime(brightnessGetStatusMsg.getRemainingTime().toInt())
            )
        } else if (statusMessage is CtlTemperatureStatusMessage) {
            val temperatureStatusMessage: CtlTemperatureStatusMessage = statusMessage
            val nodeInfo =
                currentMeshInfo!!.nodes.stream().filter {
                    it.meshAddress == src
                }.findFirst().orElse(null) ?: return
            val value =
                if (temperatureStatusMessage.isComplete) temperatureStatusMessage.getTargetTemperature() else temperatureStatusMessage.getPresentTemperature()
            if (updateTemp(nodeInfo, UnitConvert.tempToTemp100(value))) {
                nodeUpdated = nodeInfo
            }
            // The lightness fields are filled from the node's cached lum, converted back, and used
            // for both present and target.
            dispatchEvent(
                NodeCTLStatusChangeEvent(
                    this,
                    "com.evbenia.meshengine.EVENT_TYPE_CTL_STATUS_CHANGED", nodeInfo
                )
                    .setLightness(
                        UnitConvert.lum2lightness(nodeInfo.lum),
                        UnitConvert.lum2lightness(nodeInfo.lum)
                    )
                    .setTemp(
                        temperatureStatusMessage.getPresentTemperature(),
                        temperatureStatusMessage.getTargetTemperature()
                    )
                    .setRemainingTime(temperatureStatusMessage.getRemainingTime().toInt())
            )
        } else if (statusMessage is HslStatusMessage) {
            // The HSL values are only passed through in the event; no node field is written.
            val deviceInfo =
                currentMeshInfo!!.nodes.stream().filter {
                    it.meshAddress == src
                }.findFirst().orElse(null) ?: return
            val hslStatusMsg: HslStatusMessage = statusMessage
            dispatchEvent(
                NodeHSLStatusChangeEvent(
                    this,
                    "com.evbenia.meshengine.EVENT_TYPE_HSL_STATUS_CHANGED", deviceInfo
                )
                    .setHSL(
                        hslStatusMsg.hue.toInt(),
                        hslStatusMsg.saturation.toInt(),
                        hslStatusMsg.lightness,
                        hslStatusMsg.remainingTime.toInt()
                    )
            )
            // The node is counted as updated without any comparison, so every HSL status leads to
            // a refresh event.
            nodeUpdated = deviceInfo
        } else if (statusMessage is NodePhaseStatusMessage) {
            val phaseStatusMsg: NodePhaseStatusMessage = statusMessage
            Log.d(
                "wayne_test",
                "received the refresh phase status message ---> src = $src"
                        + " status = " + phaseStatusMsg.status
                        + " phase = " + phaseStatusMsg.phase
            )
            // This lookup has no early return: an unknown address only skips the phase event and
            // the refresh.
            val nodeInfo = currentMeshInfo!!.nodes.stream().filter {
                it.meshAddress == src
            }.findFirst().orElse(null)
            if (nodeInfo != null) {
                dispatchEvent(
                    NodePhaseStatusChangedEvent(
                        this,
                        "com.evbenia.meshengine.EVENT_TYPE_NODE_PHASE_STATUS_CHANGED",
                        nodeInfo,
                        phaseStatusMsg.status,
                        phaseStatusMsg.phase
                    )
                )
                nodeUpdated = nodeInfo
            }
        }
        // Only one refresh is sent, for the last node recorded above.
        if (nodeUpdated != null) {
            // post event: refresh
            onNodeInfoStatusChanged(nodeUpdated)
        }
    }

    override fun onNetworkInfoUpdate(networkInfoUpdateEvent: NetworkInfoUpdateEvent) {
        // update seq and ivIndex; the stored IV index is kept first, for the change check below
        val lastIvIndex = currentMeshInfo!!.ivIndex
        currentMeshInfo!!.ivIndex = networkInfoUpdateEvent.ivIndex
        currentMeshInfo!!.sequenceNumber = networkInfoUpdateEvent.sequenceNumber
        // update disk
        currentMeshInfo!!.saveOrUpdate(context)
        LogHelper.i(
            TAG, "network update -> ivIndex:" + networkInfoUpdateEvent.ivIndex
                    + ", sequenceNumber: " + networkInfoUpdateEvent.sequenceNumber
        )
        // A warning is logged only when the IV index moved. Example: 5 followed by 6 logs the
        // change.
        if (networkInfoUpdateEvent.ivIndex != lastIvIndex) {
            LogHelper.w(
                TAG, "!!! ivIndex change " + lastIvIndex + " -> " + networkInfoUpdateEvent.ivIndex
                        + "\uff0c " + currentMeshInfo!!.toString()
            )
        }
        // A new event is sent to listeners, with this object as source and the same sequence
        // number and IV index.
        dispatchEvent(
            NetworkInfoUpdateEvent(
                this,
                "com.telink.ble.mesh.EVENT_TYPE_NETWORKD_INFO_UPDATE",
                networkInfoUpdateEvent.sequenceNumber,
                networkInfoUpdateEvent.ivIndex
            )
        )
    }

    override fun onOnlineStatusEvent(onlineStatusEvent: OnlineStatusEvent) {
        // A missing list ends the handler with no refresh.
        val infoList = onlineStatusEvent.onlineStatusInfoList ?: return
        var updatedNode: NodeInfo? = null
        for (onlineStatusInfo in infoList) {
            // The loop stops at the first entry whose status is null or shorter than 3 bytes.
            // Later entries in the list are not processed.
            if (onlineStatusInfo.status == null || onlineStatusInfo.status.size < 3) {
                break
            }
            val node =
                currentMeshInfo!!.getDeviceByMeshAddress(onlineStatusInfo.address)
            if (node != null) {
                // An sn of 0 gives -1. Otherwise status[0] equal to 0 gives 0, and any other value
                // gives 1. Example: sn 3 with status [50, 20, …] gives onOff 1, lum 50 and temp
                // 20.
                val onOff: Int =
                    if (onlineStatusInfo.sn.toInt() == 0) -1 else if (onlineStatusInfo.status[0].toInt() == 0) 0 else 1
                if (node.onOff != onOff) {
                    updatedNode = node
                }
                node.onOff = onOff
                if (node.lum != onlineStatusInfo.status[0].toInt()) {
                    node.lum = onlineStatusInfo.status[0].toInt()
                    updatedNode = node
                }
                if (node.temp != onlineStatusInfo.status[1].toInt()) {
                    node.temp = onlineStatusInfo.status[1].toInt()
                    updatedNode = node
                }
            }
        }
        // As in the notification handler, only the last changed node is reported.
        if (updatedNode != null) {
            onNodeInfoStatusChanged(updatedNode)
        }
    }

    override fun onMeshEvent(event: MeshEvent) {
        // With the connection lost, every node is marked offline (onOff -1).
        if ("com.telink.ble.mesh.EVENT_TYPE_DISCONNECTED" == event.type) {
            AppSettings.ONLINE_STATUS_ENABLE = false
            for (nodeInfo in currentMeshInfo!!.nodes!!) {
                nodeInfo.onOff = -1
            }
        }
    }

    override fun onEventHandle(event: Event<String>) {
        // While no mesh is attached, all incoming events are dropped here, before the base
        // handling runs.
        if (currentMeshInfo == null) {
            LogHelper.w(TAG, "skip onEventHandle for non meshInfo")
            return
        }
        super.onEventHandle(event)
    }

    /**
     * Switches to the given mesh and stores its name, so the next start loads it. The mesh itself
     * is not saved here, and a reset event is sent.
     */
    fun updateMesh(meshInfo: MeshInfo) {
        currentMeshInfo = meshInfo
        LogHelper.i(
            TAG, "localAddress: " + meshInfo.localAddress
                    + ", sequence number: " + meshInfo.sequenceNumber
        )
        SettingDaoHelper.setValue(LAST_MESH_NAME, meshInfo.getName())
        dispatchEvent(MeshEvent(context, "com.telink.sig.mesh.EVENT_TYPE_MESH_RESET", "mesh reset"))
    }

    /**
     * This only clears the reference; nothing on disk is removed. removeMesh below does exactly
     * the same.
     */
    fun closeCurrentMesh() {
        currentMeshInfo = null
    }

    /**
     * Check this before getCurrentMeshInfo, which throws when no mesh is attached.
     */
    val isAttachMesh: Boolean
        get() = currentMeshInfo != null

    fun getCurrentMeshInfo(): MeshInfo {
        return currentMeshInfo!!
    }

    fun saveMesh() {
        // When no mesh is attached, this does nothing.
        if (currentMeshInfo != null) {
            currentMeshInfo!!.saveOrUpdate(context)
        }
    }

    fun removeMesh() {
        currentMeshInfo = null
    }



    /**
     * This throws after release, because the handler is set to null there.
     */
    fun getOfflineCheckHandler(): Handler {
        return offlineCheckHandler!!
    }

    /**
     * Pending work is cleared before the thread quits, and listeners are released before the mesh
     * is dropped. The instance cannot be used again after this, so destroy also clears the
     * singleton.
     */
    fun release() {
        if (offlineCheckHandler != null) {
            offlineCheckHandler!!.removeCallbacksAndMessages(null)
            offlineCheckHandler = null
        }
        offlineCheckThread.quitSafely()
        releaseEventListener()
        currentMeshInfo = null
        LogHelper.i(TAG, "release")
    }

    companion object {
        /**
         * This is the settings key that holds the name of the last used mesh.
         */
        private const val LAST_MESH_NAME = "last_mesh_name"

        // Default mesh name
        private const val DEFAULT_MESH_NETWORK_NAME = "DNetwork"

        // Default mesh provisioner name
        private const val DEFAULT_MESH_PROVISION_NAME = "DNetworkProvisioner"


        /**
         * Holds the single instance, set by init and cleared by destroy.
         */
        private var meshCoreInstance: MeshCore? = null


        /**
         * Builds the instance only once. Later calls, even with another Context, are ignored until
         * destroy runs.
         */
        fun init(context: Context) {
            if (meshCoreInstance == null) {
                meshCoreInstance = MeshCore(context)
            }
        }


        /**
         * Throws when init has not run or destroy has cleared the instance.
         */
        @get:JvmName("instance")
        val instance: MeshCore
            get() {
                if (meshCoreInstance == null) {
                    throw Exception("")
                }
                return meshCoreInstance!!
            }

        /** The call form the helpers and the app use for instance. */
        fun getInstance(): MeshCore = instance

        /**
         * After destroy, init builds a fresh instance with a new thread and a freshly loaded mesh.
         */
        fun destroy() {
            if (meshCoreInstance != null) {
                meshCoreInstance!!.release()
                meshCoreInstance = null
            }
        }
    }

    /**
     * Creates the mesh, sets its provisioner name, saves it, and registers its file under the
     * network name. That registration lets loadDefaultMesh find it again by that name.
     */
    fun createNewMesh(networkName: String, provisionName: String): MeshInfo {
        val newMesh: MeshInfo = MeshInfo.createNewMesh(context, networkName, provisionName)
        newMesh.provisionerName = provisionName
        newMesh.saveOrUpdate(context)
        MeshConfigFileDaoHelper.setMeshConfig(networkName, newMesh.filename)
        LogHelper.i(
            TAG, "newMesh: name:" + newMesh.getName() + ", sequenceNumber:" + newMesh.sequenceNumber
                    + ", localAddress:" + newMesh.localAddress + ", UUID:" + newMesh.uuid.toString() +
                    ",provisionerUUID:" + newMesh.provisionerUUID.toString()
        )
        return newMesh
    }
}

/** The current mesh read as a property from other files, as getCurrentMeshInfo() gives it. */
val MeshCore.currentMeshInfo: MeshInfo
    get() = getCurrentMeshInfo()
