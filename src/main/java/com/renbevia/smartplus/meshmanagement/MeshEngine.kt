package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LifecycleOwner
import com.evbenia.meshenginelib.MeshCommand
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Package-level defaults. Relay and network transmit use the same count and interval values.
 */
val DEFAULT_IS_FRIEND = true

val DEFAULT_IS_GATT_PROXY = true

val DEFAULT_IS_RELAY = true


val DEFAULT_RELAY_XMIT_COUNT = 3

val DEFAULT_RELAY_XMIT_INTERVAL = 100

val DEFAULT_SEND_NET_BECON = true

val DEFAULT_TTL = 63

val DEFAULT_NET_XMIT_COUNT = 3

val DEFAULT_NET_XMIT_INTERVAL = 100

val  DEFAULT_PUBLISH_CREDENTIAL_FLAG = 0
val DEFAULT_RETRANSMIT_COUNT = 0

val DEFAULT_RETRANSMIT_INTERVAL =  500

val DEFAULT_PUBLISH_TTL = 63

/** Observer of command results: the command's key and the command with its result value. */
typealias OnCmdStateChanged = (String, Pair<MeshCommand, Any>) -> Unit

/** Observer of network changes: the command's key and the MeshState value. */
typealias OnNetworkChanged = (String, Int) -> Unit

/** Observer of provisioning: the command's key and the MeshProvisionState value. */
typealias OnProvisionChanged = (String, Int) -> Unit

/** Observer of scan results: the bulb found, its name and its UUID. */
typealias OnScanChanged = (BluetoothDevice, String, UUID) -> Unit

/**
 * The mesh engine the app drives through MeshEngineManager.shared.mEngine. TLMeshEngine overrides
 * every operation; an engine that does not (CypressEngine, whose SDK is absent) answers each
 * command with ENGINE_ERR_INVALID_STATE, reports no network, devices or groups, and calls no
 * callback. Each command returns (MeshState value, message) at once; results arrive later through
 * the callback, which callers may omit, and through the observers.
 */
abstract class MeshEngine {

    /** Network and provisioner names, set by MeshEngineManager from the Android ID. */
    var mNetworkName: String = ""
    var mProvisionName: String = ""

    /** Scope of the engine's background work (config request, IV index updates, timeouts). */
    val job: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Latest network state, updated before the network observers are told. */
    val _meshStateFlow: MutableStateFlow<MeshState> = MutableStateFlow(MeshState.CONNECT_ERROR)

    /** Set to CRASHED when the mesh reports its IV index used up; the network must be reset. */
    var mCurrentNetworkHealthy: NetworkInfoHealthy = NetworkInfoHealthy.HEALTHY

    /** Set when reconnecting has failed too often; isReconnectThreshold reads the same value. */
    var mReconnectReachThresHold: Boolean = false

    var isReconnectThreshold: Boolean
        get() = mReconnectReachThresHold
        set(value) {
            mReconnectReachThresHold = value
        }

    /** True while the mesh service runs, so commands can reach the bulbs. */
    val isMeshServiceRunning: Boolean
        get() = Checker.isServiceAvailable()

    enum class NetworkInfoHealthy {
        HEALTHY,
        CRASHED
    }

    open val isNetworkConnected: Boolean get() = false
    open val allDevices: List<String> get() = emptyList()
    open val allGroups: List<String> get() = emptyList()
    open val allGroupsIncludeMaster: List<String> get() = emptyList()

    open fun observeEngineChanged(
        targetObject: LifecycleOwner,
        cmdStateChangedHandler: OnCmdStateChanged? = null,
        networkChangedHandler: OnNetworkChanged? = null,
        provisionChangedHandler: OnProvisionChanged? = null,
        scanChangedHandler: OnScanChanged? = null,
    ) {
    }

    open fun removeObserver(targetObject: LifecycleOwner) {}

    open fun destroyController() {}

    open fun createNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun deleteNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun openNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun closeNetwork(): Pair<Int, String> = unsupported()

    open fun connectNetwork(
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null
    ): Pair<Int, String> = unsupported()

    open fun disconnectNetwork(
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null
    ): Pair<Int, String> = unsupported()

    open fun currentNetwork(
        onCompletion: (command: MeshCommand, content: String) -> Unit
    ): Pair<Int, String> = unsupported()

    open fun getAllNetworks(
        onCompletion: (command: MeshCommand, list: List<String>) -> Unit
    ): Pair<Int, String> = unsupported()

    open fun importNetworkFile(
        content: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun exportNetworkFile(
        onCompletion: (command: MeshCommand, content: String) -> Unit
    ): Pair<Int, String> = unsupported()

    open fun startScanMeshDevice(
        onCompletion: ((command: MeshCommand, result: BluetoothDevice, name: String, uuid: UUID) -> Unit)? = null
    ): Pair<Int, String> = unsupported()

    open fun stopScanMeshDevice(needToAutoConnect: Boolean?): Pair<Int, String> = unsupported()

    open fun getGroupComponent(
        groupName: String,
        onCompletion: ((MeshCommand, result: List<String>) -> Unit)? = null
    ): List<String> = emptyList()

    open fun createGroup(
        groupName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun deleteGroup(
        groupName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun moveComponentToGroup(
        componentName: String,
        from: String,
        to: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun resetDevice(
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun provisionDevice(
        roomName: String,
        uuid: UUID,
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun forceProvisionDevice(
        roomName: String,
        uuid: UUID,
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun getComponentType(componentName: String): List<Int> = emptyList()

    open fun renameCom(
        oldName: String,
        newName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun setOnOff(
        deviceName: String,
        state: Boolean,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, onOff: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun getOnOff(
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, onOff: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun setBrightness(
        componentName: String,
        lightness: Int,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, targetLightness: Int, presentLightness: Int, remainingTime: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun getBrightness(
        componentName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, targetLightness: Int, presentLightness: Int, remainingTime: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun setCTL(
        componentName: String,
        lightness: Int,
        temp: Int,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, presentLightness: Int, presentTemperature: Int, targetLightness: Int, targetTemperature: Int, remainingTime: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun getCTL(
        componentName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, presentLightness: Int, presentTemperature: Int, targetLightness: Int, targetTemperature: Int, remainingTime: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun setHSL(
        componentName: String,
        color: Int,
        sat: Int,
        lightness: Int,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, presentHue: Int, presentSat: Int, presentLightness: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun getHSL(
        componentName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, presentHue: Int, presentSat: Int, presentLightness: Int) -> Unit)? = null,
    ): Pair<Int, String> = unsupported()

    open fun startTracking(): Pair<Int, String> = unsupported()

    open fun stopTracking(): Pair<Int, String> = unsupported()

    open fun sendPhaseGetToNode(nodeName: String) {}

    /** The node's phase, or null when it does not answer within timeoutSeconds. */
    open suspend fun getNodePhase(nodeName: String, timeoutSeconds: Int): Int? = null

    private fun unsupported(): Pair<Int, String> =
        Pair(MeshState.ENGINE_ERR_INVALID_STATE.value, "not supported by ${javaClass.simpleName}")
}
