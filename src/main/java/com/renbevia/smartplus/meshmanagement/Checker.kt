package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager

/**
 * The check chain every TLMeshEngine command runs through. The checks are only recorded when
 * chained and are evaluated in order by run, so a later check (a device lookup) runs only once the
 * earlier ones (mesh and service attached) have passed. The first failing check goes to the error
 * handler and its state is returned; with every check passed the action runs, and an exception
 * thrown by it is reported with the unKnownExceptionState state.
 */
class Checker(private val command: MeshCommand) {

    private val checks = mutableListOf<() -> Pair<MeshState, String>?>()
    private var errorHandler: ((MeshCommand, Pair<MeshState, String>) -> Unit)? = null
    private var exceptionState = MeshState.ENGINE_ERR_INVALID_STATE

    private fun check(state: MeshState, message: String, passes: () -> Boolean): Checker {
        checks.add { if (passes()) null else Pair(state, message) }
        return this
    }

    fun checkMeshAndServiceAttach() = check(
        MeshState.ENGINE_SERVICE_NOT_CONNECTED,
        "No mesh network is open or the mesh service is not running"
    ) { isMeshAndServiceAvailable() }

    fun checkServiceConnect() = check(
        MeshState.ENGINE_ERR_NOT_CONNECTED,
        "The mesh network is not connected"
    ) { MeshServiceHelper.isConnected }

    fun checkExistDevice(name: String) = check(
        MeshState.ENGINE_ERR_NOT_FOUND,
        "The device $name is not found"
    ) { isDeviceNameExist(name) }

    fun checkExistGroup(name: String) = check(
        MeshState.ENGINE_ERR_NOT_FOUND,
        "The group $name is not found"
    ) { isGroupNameExist(name) }

    fun checkExistDeviceOrGroup(name: String) = check(
        MeshState.ENGINE_ERR_NOT_FOUND,
        "No device or group is named $name"
    ) { isDeviceNameExist(name) || isGroupNameExist(name) }

    fun checkExistNetwork(networkName: String, provisionName: String) = check(
        MeshState.ENGINE_ERR_NOT_FOUND,
        "The network $networkName of $provisionName is not found"
    ) { MeshConfigFileDaoHelper.existMeshConfig(networkName) }

    /**
     * Fails when a node of the mesh already has this device UUID (the name-based UUID of its
     * bytes, as the scan reports it). ForceProvisionDeviceHandler matches the message.
     */
    fun checkExistUUID(uuid: String) = check(
        MeshState.ENGINE_ERR_INVALID_ARGS,
        "The device exists in the mesh"
    ) {
        MeshDeviceHelper.getAllDevice().none { MeshDeviceHelper.getDeviceUUID(it).toString() == uuid }
    }

    fun checkValidNetworkName(networkName: String, provisionName: String) = check(
        MeshState.ENGINE_ERR_INVALID_ARGS,
        "The network and provisioner names must not be blank"
    ) { networkName.isNotBlank() && provisionName.isNotBlank() }

    /**
     * A new device or group name must not be blank nor already name a device or group.
     */
    fun checkValidDeviceOrGroupName(name: String) = check(
        MeshState.ENGINE_ERR_INVALID_ARGS,
        "The name $name is blank or already used"
    ) { name.isNotBlank() && !isDeviceNameExist(name) && !isGroupNameExist(name) }

    fun checkLightnessValue(lightness: Int) = check(
        MeshState.ENGINE_ERR_INVALID_ARGS,
        "The lightness $lightness is out of $PERCENT_RANGE"
    ) { lightness in PERCENT_RANGE }

    fun checkCTLValue(temp: Int, lightness: Int) = check(
        MeshState.ENGINE_ERR_INVALID_ARGS,
        "The temperature $temp is out of $TEMPERATURE_RANGE or the lightness $lightness out of $PERCENT_RANGE"
    ) { temp in TEMPERATURE_RANGE && lightness in PERCENT_RANGE }

    fun checkHSLValue(hue: Int, sat: Int, lightness: Int) = check(
        MeshState.ENGINE_ERR_INVALID_ARGS,
        "The hue $hue, saturation $sat or lightness $lightness is out of range"
    ) { hue in HUE_RANGE && sat in PERCENT_RANGE && lightness in PERCENT_RANGE }

    /**
     * While filtering (a slider is being dragged), a command that follows the last one passed
     * within FILTER_INTERVAL_MS is dropped, so the mesh is not flooded.
     */
    fun checkFilter(filter: Boolean) = check(
        MeshState.ENGINE_ERR_INVALID_STATE,
        "The command is filtered while tracking"
    ) {
        val now = System.currentTimeMillis()
        val passes = !filter || now - lastFilteredTime >= FILTER_INTERVAL_MS
        if (passes && filter) lastFilteredTime = now
        passes
    }

    fun handlerError(handler: (MeshCommand, Pair<MeshState, String>) -> Unit): Checker {
        errorHandler = handler
        return this
    }

    fun unKnownExceptionState(state: MeshState): Checker {
        exceptionState = state
        return this
    }

    /**
     * Returns the MeshState value and message of the first failed check, of the action, or of an
     * exception thrown on the way.
     */
    fun run(action: (MeshCommand) -> Pair<MeshState, String>): Pair<Int, String> {
        val result = try {
            val failed = checks.firstNotNullOfOrNull { it() }
            if (failed != null) {
                errorHandler?.invoke(command, failed)
                failed
            } else {
                action(command)
            }
        } catch (e: Exception) {
            val failed = Pair(exceptionState, e.toString())
            errorHandler?.invoke(command, failed)
            failed
        }
        return Pair(result.first.value, result.second)
    }

    companion object {
        /** The LDC setting of the engine's config, set when the engine starts. */
        var IS_LDC_VALUE = true

        private val PERCENT_RANGE = 0..100
        private val HUE_RANGE = 0..360
        /** Kelvin range of a mesh light's CTL temperature. */
        private val TEMPERATURE_RANGE = 800..20000
        private const val FILTER_INTERVAL_MS = 200L
        private var lastFilteredTime = 0L

        /** False also while MeshCore is not initialised. */
        fun isMeshAvailable(): Boolean = runCatching { MeshCore.getInstance().isAttachMesh }.getOrDefault(false)

        fun isServiceAvailable(): Boolean = MeshServiceHelper.isServiceStart()

        fun isMeshAndServiceAvailable(): Boolean = isMeshAvailable() && isServiceAvailable()

        fun isDeviceNameExist(name: String): Boolean = MeshDeviceManager.existDeviceByName(name)

        fun isGroupNameExist(name: String): Boolean = MeshGroupManager.existGroupByName(name)
    }
}
