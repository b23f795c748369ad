/*
 * Implements the mesh engine that an app calls to create, open and share mesh networks, manage
 * groups and devices, and drive lights, on top of a mesh core, a mesh service and a database of
 * stored network configs. Most public commands are built as a Checker chain: the command's
 * preconditions are checked, a failure lambda reports the error, and a run block or action object
 * does the work and returns a status code with a message. Every outcome goes through an
 * on...Result helper, which first calls the caller's optional completion callback on the current
 * thread and then packs the result into a map for dispatchCmdStatusChangeHandler. That method
 * posts one runnable per registered observer on a Handler, so observers are called later on that
 * Handler's thread, not inside the command. The companion holds the engine made by init, which
 * must run before getInstance, and destroyController tears down the services the constructor
 * started.
 */
package com.renbevia.smartplus.meshmanagement

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler

import androidx.lifecycle.LifecycleOwner

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.MeshEngineConfig
import com.evbenia.meshenginelib.apihelper.MeshConfigShareHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshDeviceSearchHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupHelper
import com.evbenia.meshenginelib.apihelper.MeshGroupMemberHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.apihelper.MeshProvisionHelper
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.evbenia.meshenginelib.db.dao.DaoSessionHelper
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.evbenia.meshenginelib.manager.MeshGroupManager
import com.evbenia.meshenginelib.telinkbase.model.MeshInfo
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.evbenia.meshenginelib.telinkbase.model.json.MeshStorage
import com.google.gson.GsonBuilder
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.llog
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.util.FileSystem

import java.io.File
import java.util.UUID

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Built through the companion's init; constructing it calls the init or start methods of the
 * database session, mesh core and mesh service as a side effect, so each new instance calls them
 * again.
 */
open class TLMeshEngine(
    context: Context,
    meshEngineConfig: MeshEngineConfig
) : MeshEngine() {

    /**
     * Observers added by observeEngineChanged, one entry per call, in registration order. Each
     * dispatch walks this list and posts one runnable per entry, so an owner registered twice
     * receives every event twice.
     */
    private val changeEventHandlersList: MutableList<MeshEngineChangeHandlers> = mutableListOf()

    /**
     * Holds the constructor's config until destroyController sets it to null; in this class it is
     * read only during init.
     */
    internal var config: MeshEngineConfig? = null
    /**
     * Created in init with the no-argument Handler constructor, which binds it to the Looper of
     * the thread that constructs the engine, so every observer callback runs on that thread. After
     * destroyController it is null and the dispatch methods post nothing.
     */
    private var eHandler: Handler? = null

    /**
     * Set by startTracking and cleared by stopTracking; passed to checkFilter by the set commands
     * and copied under isTracing into every on/off, lightness, CTL and HSL result map.
     */
    var isTracing = false
    val isTracingAck = true

    var nodePhaseCallBack: ((NodePhaseStatusChangedEvent) -> Unit)? = null

    /**
     * Runs in a fixed order: logging is set up first when enabled, then the static Checker flag,
     * the Handler, the database session, mesh core and mesh service, and only then does the
     * component manager get a status listener that holds this engine.
     */
    init {
        config = meshEngineConfig

        FileWrite.getInstance().save("TLMeshEngine init" ,FileWrite.Level.INFO)

        if (config!!.isLogEnable) {
            LogHelper.setLevel(config!!.logLevel)
            LogHelper.addILogger(llog())
        }
        // Stored on Checker statically, so it applies to every Checker chain, not to this engine
        // alone.
        Checker.IS_LDC_VALUE = config!!.isLDCValue
        eHandler = Handler()
        DaoSessionHelper.init(context)
        MeshCore.init(context)
        MeshServiceHelper.start(context)
        MeshComponentManager.checkInit()
        MeshComponentManager.onStatusChangeListener = TLMeshEngineStatusListener(this@TLMeshEngine)
        // The mesh config request runs asynchronously, so the steps above it are finished before it starts
        // but the constructor may return before it ends.
        job.launch {
            requestMeshConfigFromEngine()
        }
        LogUtil.i("MeshEngine init")
    }

    /**
     * Undoes the constructor: observers are cleared and every runnable still queued on the Handler
     * is dropped, so no observer is called after this point. Then the device, group and component
     * managers, the helper objects, and last the mesh service, mesh core, database session and
     * logging are released in that order.
     */
    override fun destroyController() {
        LogHelper.i(TAG, "destroyController")
        config = null
        changeEventHandlersList.clear()
        eHandler?.removeCallbacksAndMessages(null)
        eHandler = null

        MeshDeviceManager.release()
        MeshGroupManager.release()
        MeshComponentManager.release()

        MeshConfigShareHelper.release()
        MeshKickOutHelper.release()
        MeshProvisionHelper.release()
        MeshDeviceSearchHelper.release()

        MeshDeviceHelper.release()
        MeshGroupMemberHelper.release()
        MeshGroupHelper.release()

        MeshServiceHelper.destroy()
        MeshCore.destroy()
        DaoSessionHelper.destroy()
        LogHelper.release()
    }

    /**
     * Shared by every result path. The same map instance is handed to each observer's runnable, so
     * it must not be changed after this call; with no observers nothing is posted.
     */
    fun dispatchCmdStatusChangeHandler(resultCommand: MeshCommand, result: Map<String, Any>) {
        for (handlers in changeEventHandlersList) {
            val cmdRunnable = TLMeshEngineCmdStatusRunnable(result, handlers, resultCommand)
            eHandler?.post(cmdRunnable)
        }
    }

    /**
     * Updates _meshStateFlow at once on the calling thread, even with no observers registered, and
     * then posts the opcode and state to each observer's network handler.
     */
    internal fun dispatchNetworkStatusChangeHandler(opcode: String, status: MeshState) {
        _meshStateFlow.value = status
        for (handlers in changeEventHandlersList) {
            val networkRunnable = TLMeshEngineNetworkStatusRunnable(handlers, opcode, status)
            eHandler?.post(networkRunnable)
        }
    }

    /**
     * Posts the raw provision status code to every observer; reached from onProvisionResult.
     */
    internal fun dispatchProvisionStatusChangeHandler(status: Int) {
        for (handlers in changeEventHandlersList) {
            val provisionRunnable = DispatchProvisionStatusRunnable(handlers, status)
            eHandler?.post(provisionRunnable)
        }
    }

    /**
     * Posts the scanned device to each observer's scan handler, separately from the command-status
     * map that onScanResult also dispatches.
     */
    private fun dispatchScanStatusChangeHandler(device: BluetoothDevice, name: String, uuid: UUID) {
        for (handlers in changeEventHandlersList) {
            val scanRunnable = DispatchScanStatusRunnable(handlers, device, name, uuid)
            eHandler?.post(scanRunnable)
        }
    }

    /**
     * Plain status path: the completion callback gets status.value synchronously, while observers
     * get a map holding only status, later on the Handler thread.
     */
    internal fun onCmdStatusResult(
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
        cmd: MeshCommand,
        status: MeshState
    ) {
        onCompletion?.invoke(cmd, status.value)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["status"] = status.value
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * Text-result path; the error lambdas in this class pass an empty string here, and observers
     * get the text under content.
     */
    private fun onContentResult(
        onCompletion: ((command: MeshCommand, content: String) -> Unit)? = null,
        cmd: MeshCommand,
        content: String,
    ) {
        onCompletion?.invoke(cmd, content)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["content"] = content
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * List-result path; observers get the list under the list key.
     */
    private fun onListResult(
        onCompletion: ((command: MeshCommand, list: List<String>) -> Unit)?,
        cmd: MeshCommand,
        list: List<String>,
    ) {
        onCompletion?.invoke(cmd, list)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["list"] = list
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * A scan hit goes out three ways: to the completion callback, to each observer's scan handler,
     * and as a command-status map with name and uuid. The BluetoothDevice itself is not put into
     * that map.
     */
    internal fun onScanResult(
        onCompletion: ((
            command: MeshCommand,
            device: BluetoothDevice,
            name: String,
            uuid: UUID
        ) -> Unit)? = null,
        cmd: MeshCommand,
        device: BluetoothDevice,
        name: String,
        uuid: UUID
    ) {
        onCompletion?.invoke(cmd, device, name, uuid)
        dispatchScanStatusChangeHandler(device, name, uuid)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["name"] = name
        dispatchCmd["uuid"] = uuid
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * Provision outcome goes to the callback, then to each observer's provision handler as a bare
     * code, then as a command-status map.
     */
    internal fun onProvisionResult(
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
        cmd: MeshCommand,
        status: MeshProvisionState
    ) {
        onCompletion?.invoke(cmd, status.value)
        dispatchProvisionStatusChangeHandler(status.value)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["status"] = status.value
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * Network commands end here on success and on failure alike, so every one of them also updates
     * the state flow and passes cmd.str as the opcode to the observers' network handlers.
     */
    private fun onNetworkChangeResult(
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
        cmd: MeshCommand,
        status: MeshState
    ) {
        onCompletion?.invoke(cmd, status.value)
        dispatchNetworkStatusChangeHandler(cmd.str, status)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["status"] = status.value
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * The callback status comes from boolToValue, so success is 0 and failure 1, but the observer
     * map holds the Boolean under success and the on/off value under status, not that 0/1 code.
     */
    internal fun onOnOffResult(
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            onOff: Int
        ) -> Unit)?,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        onOff: Int
    ) {
        onCompletion?.invoke(cmd, boolToValue(success), componentName, onOff)
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["success"] = success
        dispatchCmd["componentName"] = componentName
        dispatchCmd["status"] = onOff
        dispatchCmd["isTracing"] = isTracing
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * Observers get target lightness, present lightness and remaining time under separate keys
     * plus isTracing; the error lambdas pass zeros for all three.
     */
    internal fun onLightnessResult(
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            targetLightness: Int,
            presentLightness: Int,
            remainingTime: Int
        ) -> Unit)?,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        targetLightness: Int,
        presentLightness: Int,
        remainingTime: Int
    ) {
        onCompletion?.invoke(
            cmd,
            boolToValue(success),
            componentName,
            targetLightness,
            presentLightness,
            remainingTime
        )
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["success"] = success
        dispatchCmd["componentName"] = componentName
        dispatchCmd["targetLightness"] = targetLightness
        dispatchCmd["presentLightness"] = presentLightness
        dispatchCmd["remainingTime"] = remainingTime
        dispatchCmd["isTracing"] = isTracing
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * The callback argument order is present lightness, present temperature, target lightness,
     * target temperature, remaining time; the observer map uses named keys, so its order does not
     * matter.
     */
    internal fun onCtlResult(
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            presentLightness: Int,
            presentTemperature: Int,
            targetLightness: Int,
            targetTemperature: Int,
            remainingTime: Int
        ) -> Unit)?,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        presentLightness: Int,
        presentTemperature: Int,
        targetLightness: Int,
        targetTemperature: Int,
        remainingTime: Int
    ) {
        onCompletion?.invoke(
            cmd,
            boolToValue(success),
            componentName,
            presentLightness,
            presentTemperature,
            targetLightness,
            targetTemperature,
            remainingTime
        )
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["success"] = success
        dispatchCmd["componentName"] = componentName
        dispatchCmd["targetLightness"] = targetLightness
        dispatchCmd["presentLightness"] = presentLightness
        dispatchCmd["targetTemperature"] = targetTemperature
        dispatchCmd["presentTemperature"] = presentTemperature
        dispatchCmd["remainingTime"] = remainingTime
        dispatchCmd["isTracing"] = isTracing
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * Observers get the present values under the short keys hue, sat and lightness; the callback
     * parameter defaults to null.
     */
    internal fun onHslResult(
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            presentHue: Int,
            presentSat: Int,
            presentLightness: Int
        ) -> Unit)? = null,
        cmd: MeshCommand,
        success: Boolean,
        componentName: String,
        presentHue: Int,
        presentSat: Int,
        presentLightness: Int
    ) {
        onCompletion?.invoke(
            cmd,
            boolToValue(success),
            componentName,
            presentHue,
            presentSat,
            presentLightness
        )
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["success"] = success
        dispatchCmd["componentName"] = componentName
        dispatchCmd["hue"] = presentHue
        dispatchCmd["sat"] = presentSat
        dispatchCmd["lightness"] = presentLightness
        dispatchCmd["isTracing"] = isTracing
        dispatchCmdStatusChangeHandler(cmd, dispatchCmd)
    }

    /**
     * Adds an entry without looking for an existing one for the same owner. Within this class
     * entries leave the list only through removeObserver or destroyController.
     */
    override fun observeEngineChanged(
        targetObject: LifecycleOwner,
        cmdStateChangedHandler: OnCmdStateChanged?,
        networkChangedHandler: OnNetworkChanged?,
        provisionChangedHandler: OnProvisionChanged?,
        scanChangedHandler: OnScanChanged?,
    ) {
        val handlers = MeshEngineChangeHandlers(
            targetObject = targetObject,
            cmdStateChangedHandler = cmdStateChangedHandler,
            networkChangedHandler = networkChangedHandler,
            provisionChangedHandler = provisionChangedHandler,
            scanChangedHandler = scanChangedHandler
        )
        changeEventHandlersList.add(handlers)
    }

    /**
     * Removes only the first entry whose owner equals targetObject, so an owner registered twice
     * keeps its second entry; an unknown owner is ignored.
     */
    override fun removeObserver(targetObject: LifecycleOwner) {
        val handlers = changeEventHandlersList.firstOrNull {
            it.targetObject == targetObject
        }
        if (handlers != null) {
            changeEventHandlersList.remove(handlers)
        }
    }

    /**
     * Read live from the service helper on every access; connectNetwork reads it right after
     * autoConnect.
     */
    override val isNetworkConnected: Boolean get() {
        return MeshServiceHelper.isConnected
    }

    /**
     * Validates both names, then creates the mesh, passing networkName before provisionName.
     * Success and every failed check are both reported through onNetworkChangeResult, and the
     * chain is given ENGINE_ERR_NETWORK_DB as its unknown-exception state.
     */
    override fun createNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.CREATE_NETWORK)
        .checkValidNetworkName(networkName, provisionName)
        .handlerError { cmd, result ->
            onNetworkChangeResult(onCompletion, cmd, result.first)
        }
        .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
        .run {
            FileWrite.getInstance().save("createNetwork provisionName ->$provisionName,mNetworkName ->$networkName" ,FileWrite.Level.INFO)
            MeshCore.getInstance().createNewMesh(networkName, provisionName)
            onNetworkChangeResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
            return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
        }

    /**
     * Two cases: if the network named is the mesh currently loaded, the service is idled when
     * available and the core removes the mesh; otherwise only its stored file under the app's
     * files directory is deleted. In both cases the database record is removed afterwards and
     * success is reported.
     */
    override fun deleteNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.DELETE_NETWORK)
        .checkExistNetwork(networkName, provisionName)
        .handlerError { cmd, result ->
            onNetworkChangeResult(onCompletion, cmd, result.first)
        }
        .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
        .run {
            FileWrite.getInstance().save("delete provisionName ->$provisionName,mNetworkName ->$networkName" ,FileWrite.Level.INFO)
            LogHelper.i(TAG, "delete $provisionName - $networkName")
            //remove mesh data
            if (Checker.isMeshAvailable()
                && MeshCore.getInstance().getCurrentMeshInfo().name == networkName
            ) {
                if (Checker.isServiceAvailable()) {
                    MeshService.getInstance().idle(true)
                }
                MeshCore.getInstance().removeMesh()
                LogHelper.i(TAG, "remove current mesh: " + networkName)
            } else {
                val meshFilePath = MeshConfigFileDaoHelper.getMeshConfigFilePath(networkName)
                val file = File(
                    MeshCore.getInstance().context!!.filesDir,
                    meshFilePath
                )
                // File.delete returns false for a file that does not exist; that result is only
                // logged and does not change the reported status.
                LogHelper.i(TAG, "remove mesh data: " + file.absolutePath + ", deleted: " + file.delete())
            }

            MeshConfigFileDaoHelper.removeMeshConfigByName(networkName)
            LogHelper.i(
                TAG,
                "check meshConfigFile exist: " + MeshConfigFileDaoHelper.existMeshConfig(networkName)
            )
            onNetworkChangeResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
            return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
        }

    /**
     * Reads the stored object up to three times in a row with no pause between tries and returns
     * the first non-null result; null means all three reads returned null.
     */
    private fun tryReadFileTimes(context: Context?, filePath: String): Any? {
        //try 3 times because of blocked issue!
        for (i in 0..2) {
            val storedObject = FileSystem.readAsObject(context, filePath)
            if (storedObject != null) {
                return storedObject
            } else {
                FileWrite.getInstance().save("BLOCKED ISSUE!!!---- TRY READ NETWORK FILE GOT NULL !!!!! try time----> $i" ,FileWrite.Level.ERROR)
            }
        }
        return null
    }

    /**
     * Looks up the stored file path for networkName, reads it with retries and hands the loaded
     * MeshInfo to the service helper; only a null read counts as failure.
     */
    override fun openNetwork(
        provisionName: String,
        networkName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> {
        LogHelper.i(TAG, "networkName ->$networkName provisionName ->$provisionName")
        return Checker(MeshCommand.OPEN_NETWORK)
            .checkExistNetwork(networkName, provisionName)
            .handlerError { cmd, result ->
                LogUtil.e(result.toString())
                onNetworkChangeResult(onCompletion, cmd, result.first)
            }
            .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
            .run {
                FileWrite.getInstance().save("openNetwork provisionName ->$provisionName,mNetworkName ->$networkName" ,FileWrite.Level.INFO)
                val meshFilePath = MeshConfigFileDaoHelper.getMeshConfigFilePath(networkName)
                val fileReadingResult = tryReadFileTimes(
                    MeshCore.getInstance().context,
                    meshFilePath
                )
                // On read failure updateMesh is not called, so whatever mesh was loaded before
                // stays loaded, and ENGINE_ERR_NETWORK_DB goes to both callback and observers.
                if (fileReadingResult == null) {
                    LogHelper.i(TAG, "cannot read MeshInfo from $meshFilePath")
                    onNetworkChangeResult(onCompletion, it, MeshState.ENGINE_ERR_NETWORK_DB)
                    return@run Pair(MeshState.ENGINE_ERR_NETWORK_DB, "read config file failed")
                } else {
                    LogHelper.i(TAG, "read MeshInfo from $meshFilePath")
                    MeshServiceHelper.updateMesh(fileReadingResult as MeshInfo)
                    onNetworkChangeResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
                    return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
                }
            }
    }

    /**
     * Has no callback parameter, so its result reaches observers only; it idles the service the
     * same way disconnectNetwork does.
     */
    override fun closeNetwork(): Pair<Int, String> = Checker(MeshCommand.CLOSE_NETWORK)
        .checkMeshAndServiceAttach()
        .handlerError { cmd, result ->
            onNetworkChangeResult(null, cmd, result.first)
        }
        .run {
            MeshService.getInstance().idle(true)
            onNetworkChangeResult(null, it, MeshState.ENGINE_SUCCESS)
            return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
        }

    /**
     * autoConnect only starts connecting, and the check right after it tells whether a connection
     * already exists. Either way the method returns ENGINE_SUCCESS, while observers see
     * CONNECT_SUCCESS or CONNECTING as the network state.
     */
    override fun connectNetwork(onCompletion: ((command: MeshCommand, status: Int) -> Unit)?): Pair<Int, String> =
        Checker(MeshCommand.CONNECT_NETWORK)
            .checkMeshAndServiceAttach()
            .handlerError { cmd, result ->
                onNetworkChangeResult(onCompletion, cmd, result.first)
            }
            .run {
                MeshServiceHelper.autoConnect()
                if (isNetworkConnected) {
                    onNetworkChangeResult(onCompletion, it, MeshState.CONNECT_SUCCESS)
                } else {
                    onNetworkChangeResult(onCompletion, it, MeshState.CONNECTING)
                }
                return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
            }

    /**
     * Reports the loaded mesh's name; when mesh or service is not attached the callback gets an
     * empty string instead.
     */
    override fun currentNetwork(onCompletion: (command: MeshCommand, content: String) -> Unit): Pair<Int, String> =
        Checker(MeshCommand.CURRENT_NETWORK)
            .checkMeshAndServiceAttach()
            .handlerError { cmd, _ ->
                onContentResult(onCompletion, cmd, "")
            }
            .run {
                val networkName = MeshCore.getInstance().getCurrentMeshInfo().name
                onContentResult(onCompletion, it, networkName)
                return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
            }

    /**
     * Lists network names from the keys of the stored config map, casting each key to String; no
     * attached mesh or service is required, unlike most commands.
     */
    override fun getAllNetworks(onCompletion: (command: MeshCommand, list: List<String>) -> Unit): Pair<Int, String> =
        Checker(MeshCommand.ALL_NETWORKS)
            .handlerError { cmd, result ->
                onListResult(onCompletion, cmd, listOf())
            }
            .run {
                val meshConfigs = MeshConfigFileDaoHelper.getAllMeshConfig()
                val networkList = meshConfigs.map { config ->
                    config.key as String
                }
                onListResult(onCompletion, it, networkList)
                return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
            }

    /**
     * Same steps as closeNetwork, but the result also reaches the caller's callback.
     */
    override fun disconnectNetwork(onCompletion: ((command: MeshCommand, status: Int) -> Unit)?): Pair<Int, String> =
        Checker(MeshCommand.DISCONNECT_NETWORK)
            .checkMeshAndServiceAttach()
            .handlerError { cmd, result ->
                onNetworkChangeResult(onCompletion, cmd, result.first)
            }
            .run {
                MeshService.getInstance().idle(true)
                onNetworkChangeResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
                return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
            }

    /**
     * Any available service is idled before parsing, so the import starts disconnected. The JSON
     * is parsed into MeshStorage and passed to MeshConfigShareHelper.import with true, and that
     * call's Boolean alone decides between success and ENGINE_ERR_NETWORK_DB.
     */
    override fun importNetworkFile(
        content: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.IMPORT_NETWORK)
        .handlerError { cmd, result ->
            LogUtil.e(result.toString())
            onCmdStatusResult(onCompletion, cmd, result.first)
        }
        .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
        .run {
            if (Checker.isServiceAvailable()) {
                //disconnect current service
                MeshService.getInstance().idle(true)
                LogHelper.w(TAG, "disconnect current network")
            }
            val gson = GsonBuilder().setPrettyPrinting().create()
            val meshStorage = gson.fromJson(content, MeshStorage::class.java)
            if (meshStorage != null) {
                // ivIndex is parsed as hexadecimal: "2B" gives 43 and marks the network health
                // CRASHED, while "2A" gives 42 and leaves it as it was. Nothing in this method
                // sets the health back.
                if (meshStorage.ivIndex.isNotEmpty()) {
                    if (meshStorage.ivIndex.toInt(16) > 42) {
                        mCurrentNetworkHealthy = NetworkInfoHealthy.CRASHED
                    }
                }
            }
            if (MeshConfigShareHelper.import(meshStorage, true)){
                onCmdStatusResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
                return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
            }else{
                onCmdStatusResult(onCompletion, it, MeshState.ENGINE_ERR_NETWORK_DB)
                return@run Pair(MeshState.ENGINE_ERR_NETWORK_DB, "failed")
            }
        }

    /**
     * Needs an attached mesh and service; a null export is turned into an empty string for the
     * callback and a failure code for the return.
     */
    override fun exportNetworkFile(onCompletion: (command: MeshCommand, content: String) -> Unit): Pair<Int, String> =
        Checker(MeshCommand.EXPORT_NETWORK)
            .checkMeshAndServiceAttach()
            .handlerError { cmd, _ ->
                onContentResult(onCompletion, cmd, "")
            }
            .unKnownExceptionState(MeshState.ENGINE_ERR_NETWORK_DB)
            .run {
                val content = MeshConfigShareHelper.export()
                if (content == null) {
                    onContentResult(onCompletion, it, "")
                    return@run Pair(MeshState.ENGINE_ERR_NETWORK_DB, "failed")
                }else{
                    onContentResult(onCompletion, it, content)
                    return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
                }
            }

    /**
     * Both the failure logging and the scan work live in separate objects; StartScanAction gets
     * this engine and the callback, so hits come back through onScanResult.
     */
    override fun startScanMeshDevice(onCompletion: ((
        command: MeshCommand,
        result: BluetoothDevice,
        name: String,
        uuid: UUID
    ) -> Unit)?): Pair<Int, String> = Checker(MeshCommand.START_SCAN)
        .handlerError(StartScanErrorLogger)
        .run(StartScanAction(this@TLMeshEngine, onCompletion))

    /**
     * needToAutoConnect is passed straight to the search helper; the result reaches observers
     * only.
     */
    override fun stopScanMeshDevice(needToAutoConnect: Boolean?): Pair<Int, String> = Checker(MeshCommand.STOP_SCAN)
        .handlerError { cmd, result ->
            onCmdStatusResult(null, cmd, result.first)
        }
        .run {
            FileWrite.getInstance().save("stop scan" ,FileWrite.Level.INFO)
            MeshDeviceSearchHelper.stop(needToAutoConnect)
            onCmdStatusResult(null, it, MeshState.ENGINE_SUCCESS)
            return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
        }

    /**
     * Empty when mesh or service is unavailable; otherwise every group name except the built-in
     * all-device group, which createGroup uses as the parent of all other groups.
     */
    override val allGroups: List<String> get() = if (!Checker.isMeshAndServiceAvailable()) {
        emptyList()
    } else {
        MeshGroupHelper.getAllGroup().map {
            it.name
        }.filter {
            it != "SYLVANIA_ALL_DEVICE_GROUP"
        }
    }

    /**
     * Returns the member names of the named group, or an empty list when mesh or service is
     * unavailable or the group is unknown. The list is also sent through onListResult as
     * GET_GROUP_DEVICE in every case, so observers receive empty lists too.
     */
    override fun getGroupComponent(
        groupName: String,
        onCompletion: ((MeshCommand, result: List<String>) -> Unit)?
    ): List<String> {
        val list = if (!Checker.isMeshAndServiceAvailable()) {
            emptyList()
        } else {
            val groupInfo = MeshGroupManager.getGroupByName(groupName)
            if (groupInfo == null) {
                emptyList()
            } else {
                MeshGroupHelper.getMemberList(
                    groupInfo
                ).map {
                    it.name
                }
            }
        }
        onListResult(onCompletion, MeshCommand.GET_GROUP_DEVICE, list)
        return list
    }

    /**
     * Every group except the all-device group is created under that group as parent, and the
     * all-device group itself gets an empty parent. So the all-device group must exist before any
     * other group is created; otherwise ENGINE_ERR_NOT_FOUND is reported and nothing is created.
     */
    override fun createGroup(
        groupName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.CREATE_GROUP)
        .checkMeshAndServiceAttach()
        .checkValidDeviceOrGroupName(groupName)
        .handlerError { cmd, result ->
            onCmdStatusResult(onCompletion, cmd, result.first)
        }
        .run {
            var parentGroupName = "SYLVANIA_ALL_DEVICE_GROUP"
            if (groupName == "SYLVANIA_ALL_DEVICE_GROUP") {
                parentGroupName = ""
            }
            if (parentGroupName.isNotEmpty()) {
                if (!Checker.isGroupNameExist(parentGroupName)) {
                    FileWrite.getInstance().save("parent group $parentGroupName not found" ,FileWrite.Level.ERROR)
                    onCmdStatusResult(onCompletion, it, MeshState.ENGINE_ERR_NOT_FOUND)
                    return@run Pair(
                        MeshState.ENGINE_ERR_NOT_FOUND,
                        "parent group $parentGroupName not found"
                    )
                }
            }
            MeshGroupManager.createGroup(groupName, parentGroupName)
            onCmdStatusResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
            return@run Pair(MeshState.ENGINE_SUCCESS, "successfully")
        }

    /**
     * The deletion itself is done by TLMeshEngineDeleteGroupHandler once the mesh, service and
     * group-existence checks have passed.
     */
    override fun deleteGroup(
        groupName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.DELETE_GROUP)
        .checkMeshAndServiceAttach()
        .checkExistGroup(groupName)
        .handlerError { cmd, result ->
            onCmdStatusResult(onCompletion, cmd, result.first)
        }
        .run(TLMeshEngineDeleteGroupHandler(this@TLMeshEngine, groupName, onCompletion))

    /**
     * The device and both groups must exist before MoveComponentToGroupLambda gets the names; from
     * and to may name the same group, since nothing here compares them.
     */
    override fun moveComponentToGroup(
        componentName: String,
        from: String,
        to: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.MOVE_GROUP)
        .checkMeshAndServiceAttach()
        .checkExistDevice(componentName)
        .checkExistGroup(from)
        .checkExistGroup(to)
        .handlerError { cmd, result ->
            onCmdStatusResult(onCompletion, cmd, result.first)
        }
        .run(MoveComponentToGroupLambda(this@TLMeshEngine, componentName, from, to, onCompletion))

    /**
     * ResetDeviceAction runs only after the mesh, service and device-existence checks pass;
     * failures use the plain status path.
     */
    override fun resetDevice(
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.RESET_DEVICE)
        .checkMeshAndServiceAttach()
        .checkExistDevice(deviceName)
        .handlerError { cmd, result ->
            onCmdStatusResult(onCompletion, cmd, result.first)
        }
        .run(ResetDeviceAction(this@TLMeshEngine, deviceName, onCompletion))

    /**
     * Needs an existing room group and a valid new device name. Any failed check is reported as
     * ENGINE_PROVISION_STATUS_FAILED rather than as the specific check result, which is only
     * logged.
     */
    override fun provisionDevice(
        roomName: String,
        uuid: UUID,
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.PROVISION_DEVICE)
        .checkMeshAndServiceAttach()
        .checkExistGroup(roomName)
        .checkValidDeviceOrGroupName(deviceName)
        .handlerError { cmd, result ->
            onProvisionResult(onCompletion, cmd, MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED)
            LogHelper.e(TAG, result.toString())
        }
        .run(ProvisionDeviceLambda(this@TLMeshEngine, deviceName, uuid, roomName, onCompletion))

    /**
     * Unlike provisionDevice, checks the UUID with checkExistUUID and not the room. A failed check
     * is handed to ForceProvisionDeviceHandler, which gets the same arguments as the run action,
     * instead of being reported directly.
     */
    override fun forceProvisionDevice(
        roomName: String,
        uuid: UUID,
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.PROVISION_DEVICE)
        .checkMeshAndServiceAttach()
        .checkExistUUID(uuid.toString())
        .checkValidDeviceOrGroupName(deviceName)
        .handlerError(
            ForceProvisionDeviceHandler(
                this@TLMeshEngine,
                deviceName,
                uuid,
                roomName,
                onCompletion
            )
        )
        .run(ForceProvisionDeviceCommandHandler(this@TLMeshEngine, deviceName, uuid, roomName, onCompletion))

    /**
     * All device names, or an empty list when mesh or service is unavailable.
     */
    override val allDevices: List<String> get() = if (!Checker.isMeshAndServiceAvailable()) {
        emptyList()
    } else {
        MeshDeviceHelper.getAllDevice().map {
            it.name
        }
    }

    /**
     * Builds the candidate codes in a fixed order and keeps each one whose matching SIG model, or
     * vendor support for the last, the component reports; the result keeps that order. Example: a
     * component supporting only the on/off server and lightness server models yields [3, 5].
     * DEVICE_TYPE_UNKNOWN is never returned.
     */
    override fun getComponentType(componentName: String): List<Int> {
        if (!Checker.isMeshAndServiceAvailable()) {
            return emptyList()
        } else {
            return listOf(
                DEVICE_TYPE_GENERIC_ON_OFF_CLIENT,
                DEVICE_TYPE_GENERIC_LEVEL_CLIENT,
                DEVICE_TYPE_GENERIC_ON_OFF_SERVER,
                DEVICE_TYPE_GENERIC_LEVEL_SERVER,
                DEVICE_TYPE_LIGHT_DIMMABLE,
                DEVICE_TYPE_POWER_OUTLET,
                DEVICE_TYPE_LIGHT_HSL,
                DEVICE_TYPE_LIGHT_CTL,
                DEVICE_TYPE_LIGHT_XYL,
                DEVICE_TYPE_VENDOR_SPECIFIC
            ).filter {
                when (it) {
                    DEVICE_TYPE_GENERIC_ON_OFF_CLIENT -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_G_ONOFF_C
                    )
                    DEVICE_TYPE_GENERIC_LEVEL_CLIENT -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_G_LEVEL_C
                    )
                    DEVICE_TYPE_GENERIC_ON_OFF_SERVER -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_G_ONOFF_S
                    )
                    DEVICE_TYPE_GENERIC_LEVEL_SERVER -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_G_LEVEL_S
                    )
                    DEVICE_TYPE_LIGHT_DIMMABLE -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_LIGHTNESS_S
                    )
                    DEVICE_TYPE_POWER_OUTLET -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_G_POWER_LEVEL_SETUP_S
                    )
                    DEVICE_TYPE_LIGHT_HSL -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_LIGHT_HSL_S
                    )
                    DEVICE_TYPE_LIGHT_CTL -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_LIGHT_CTL_S
                    )
                    DEVICE_TYPE_LIGHT_XYL -> MeshComponentManager.supportSigModel(
                        componentName, MeshSigModel.SIG_MD_LIGHT_XYL_S
                    )
                    DEVICE_TYPE_VENDOR_SPECIFIC -> MeshComponentManager.supportVendorSpec(
                        componentName
                    )
                    else -> false
                }
            }
        }
    }

    /**
     * Renames a device if one has oldName, otherwise the group; when both exist, the device wins.
     * The name is changed on the in-memory object and then the whole mesh is saved.
     */
    override fun renameCom(
        oldName: String,
        newName: String,
        onCompletion: ((command: MeshCommand, status: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.RENAME_COM)
        .checkMeshAndServiceAttach()
        .checkExistDeviceOrGroup(oldName)
        .checkValidDeviceOrGroupName(newName)
        .handlerError { cmd, result ->
            onCmdStatusResult(onCompletion, cmd, result.first)
        }
        .run {
            if (MeshDeviceManager.existDeviceByName(oldName)) {
                FileWrite.getInstance().save("rename Device $oldName to $newName" ,FileWrite.Level.INFO)
                val deviceInfo = MeshDeviceManager.getDeviceByName(oldName)!!
                deviceInfo.name = newName
                MeshCore.getInstance().saveMesh()
                onCmdStatusResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
                return@run Pair(MeshState.ENGINE_SUCCESS," device successfully")
            } else {
                FileWrite.getInstance().save("rename Group $oldName to $newName" ,FileWrite.Level.INFO)
                val grpInfo = MeshGroupManager.getGroupByName(oldName)!!
                grpInfo.name = newName
                MeshCore.getInstance().saveMesh()
                onCmdStatusResult(onCompletion, it, MeshState.ENGINE_SUCCESS)
                return@run Pair(MeshState.ENGINE_SUCCESS,"Group successfully")
            }
        }

    /**
     * Set commands also need a connected service and pass isTracing to checkFilter. Any failed
     * check reports success false with on/off 0.
     */
    override fun setOnOff(
        deviceName: String,
        state: Boolean,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, onOff: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.ON_OFF)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(deviceName)
        .checkFilter(isTracing)
        .handlerError { cmd, result ->
            onOnOffResult(onCompletion, cmd, false, deviceName, 0)
        }
        .run(SetOnOffAction(this@TLMeshEngine, deviceName, state, onCompletion))

    /**
     * Unlike setOnOff, no connected-service or tracing check is made here before GetOnOffLambda
     * runs.
     */
    override fun getOnOff(
        deviceName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, onOff: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.ON_OFF_GET)
        .checkMeshAndServiceAttach()
        .checkExistDeviceOrGroup(deviceName)
        .handlerError { cmd, result ->
            onOnOffResult(onCompletion, cmd, false, deviceName, 0)
        }
        .run(GetOnOffLambda(this@TLMeshEngine, deviceName, onCompletion))

    /**
     * Maps brightness between a 0 to 50 scale and the config's min to max range; with no config
     * the input is returned unchanged. Forward: min 10, max 90, input 25 gives percent 50 and
     * result 50. Reverse maps min to max back onto 0 to 50: input 50 with the same range gives
     * percent 50 and result 25.
     */
    internal fun convertBrightnessByRangeFromServer(
        oriValue: Int,
        reverse: Boolean = false
    ): Int {
        var value = oriValue
        MeshConfigManager.meshConfigFlow.value?.let {
            val x = if (reverse) {
                it.maxBrightness.toFloat()
            } else {
                50f
            }
            val y = if (reverse) {
                it.minBrightness.toFloat()
            } else {
                0f
            }
            val n = if (reverse) {
                50f
            } else {
                it.maxBrightness.toFloat()
            }
            val m = if (reverse) {
                0f
            } else {
                it.minBrightness.toFloat()
            }

            //算出当前的亮度百分比
            val percent = (oriValue - y) / (x - y) * 100.0
            //再根据百分比算出实际的亮度范围 eg 50%, M,N范围 0-50,则实际亮度是25%
            val convertedValue = (n - m) * percent / 100f + m
            LogUtil.d("jordan_test setBrightness convert oriValue = $oriValue percent = $percent value = $convertedValue valueInt = ${convertedValue.roundToInt()}")
            // roundToInt on the Double rounds to the nearest integer with halves going up, so 24.5
            // becomes 25.
            value = convertedValue.roundToInt()
        }
        return value
    }

    /**
     * Besides the common set checks, checkLightnessValue validates the requested level before
     * SetBrightnessAction runs; failures report zeros to the callback.
     */
    override fun setBrightness(
        componentName: String,
        lightness: Int,
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            targetLightness: Int,
            presentLightness: Int,
            remainingTime: Int
        ) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.BRIGHTNESS)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(componentName)
        .checkFilter(isTracing)
        .checkLightnessValue(lightness)
        .handlerError { cmd, result ->
            onLightnessResult(onCompletion, cmd, false, componentName, 0, 0, 0)
        }
        .run(SetBrightnessAction(this@TLMeshEngine, componentName, lightness, onCompletion))

    /**
     * A get command, so no tracing filter and no value check; it still requires a connected
     * service, unlike getOnOff.
     */
    override fun getBrightness(
        componentName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, targetLightness: Int, presentLightness: Int, remainingTime: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.BRIGHTNESS_GET)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(componentName)
        .handlerError { cmd, result ->
            onLightnessResult(onCompletion, cmd, false, componentName, 0, 0, 0)
        }
        .run(GetBrightnessHandler(this@TLMeshEngine, componentName, onCompletion))

    /**
     * checkCTLValue gets the temperature before the lightness, the reverse of this method's own
     * parameter order.
     */
    override fun setCTL(
        componentName: String,
        lightness: Int,
        temp: Int,
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            presentLightness: Int,
            presentTemperature: Int,
            targetLightness: Int,
            targetTemperature: Int,
            remainingTime: Int
        ) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.CTL)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(componentName)
        .checkFilter(isTracing)
        .checkCTLValue(temp, lightness)
        .handlerError { cmd, result ->
            onCtlResult(onCompletion, cmd, false, componentName, 0, 0, 0, 0, 0)
        }
        .run(SetCtlAction(this@TLMeshEngine, componentName, lightness, temp, onCompletion))

    /**
     * Same checks as getBrightness; failures report zero for all five values.
     */
    override fun getCTL(
        componentName: String,
        onCompletion: ((command: MeshCommand, status: Int, componentName: String, presentLightness: Int, presentTemperature: Int, targetLightness: Int, targetTemperature: Int, remainingTime: Int) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.CTL_GET)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(componentName)
        .handlerError { cmd, result ->
            onCtlResult(onCompletion, cmd, false, componentName, 0, 0, 0, 0, 0)
        }
        .run(GetCtlHandler(this@TLMeshEngine, componentName, onCompletion))

    /**
     * On failure this echoes the requested hue, saturation and lightness to the callback instead
     * of zeros.
     */
    override fun setHSL(
        componentName: String,
        color: Int,
        sat: Int,
        lightness: Int,
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            presentHue: Int,
            presentSat: Int,
            presentLightness: Int
        ) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.HSL)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(componentName)
        .checkFilter(isTracing)
        .checkHSLValue(color, sat, lightness)
        .handlerError { cmd, result ->
            onHslResult(onCompletion, cmd, false, componentName, color, sat, lightness)
        }
        .run(SetHslAction(this@TLMeshEngine, componentName, color, sat, lightness, onCompletion))

    /**
     * Unlike setHSL, a failure here reports zeros, not requested values.
     */
    override fun getHSL(
        componentName: String,
        onCompletion: ((
            command: MeshCommand,
            status: Int,
            componentName: String,
            presentHue: Int,
            presentSat: Int,
            presentLightness: Int
        ) -> Unit)?,
    ): Pair<Int, String> = Checker(MeshCommand.HSL_GET)
        .checkMeshAndServiceAttach()
        .checkServiceConnect()
        .checkExistDeviceOrGroup(componentName)
        .handlerError { cmd, result ->
            onHslResult(onCompletion, cmd, false, componentName, 0, 0, 0)
        }
        .run(GetHslHandler(this@TLMeshEngine, componentName, onCompletion))

    /**
     * Sets the flag and tells observers through a START_TRACKING map. The return is built directly
     * with the Int value, without a Checker chain.
     */
    override fun startTracking(): Pair<Int, String> {
        isTracing = true
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["isTracing"] = isTracing
        dispatchCmdStatusChangeHandler(
            MeshCommand.START_TRACKING,
            dispatchCmd
        )
        return Pair(MeshState.ENGINE_SUCCESS.value, "startTracking successfully")
    }

    /**
     * Mirrors startTracking with the flag cleared and STOP_TRACKING.
     */
    override fun stopTracking(): Pair<Int, String> {
        isTracing = false
        val dispatchCmd: MutableMap<String, Any> = mutableMapOf()
        dispatchCmd["isTracing"] = isTracing
        dispatchCmdStatusChangeHandler(
            MeshCommand.STOP_TRACKING,
            dispatchCmd
        )
        return Pair(MeshState.ENGINE_SUCCESS.value, "stopTracking successfully")
    }

    /**
     * Unlike allGroups, includes the all-device group and makes no mesh or service availability
     * check first.
     */
    override val allGroupsIncludeMaster: List<String> get() = MeshGroupHelper.getAllGroup().map {
        it.name
    }

    /**
     * Only sends the phase get request; no reply is awaited or returned here.
     */
    override fun sendPhaseGetToNode(nodeName: String) {
        MeshComponentManager.sendGetNodePhaseCommand(nodeName)
    }

    /**
     * Waits up to timeoutSeconds, so 5 gives 5000 ms, for GetNodePhaseSuspend to fill result. The
     * value returned by the timeout block is ignored; whatever was stored by then is returned, or
     * null if nothing was.
     */
    override suspend fun getNodePhase(nodeName: String, timeoutSeconds: Int): Int? {
        val result = Ref.ObjectRef<Int?>()
        withTimeoutOrNull((timeoutSeconds * 1000).toLong()) {
            GetNodePhaseSuspend(
                result,
                this@TLMeshEngine,
                nodeName
            ).fetchPhase()
        }
        return result.element
    }

    /**
     * True only when mesh and service are available, the device exists, and its mesh address
     * equals the address of the node the service is directly connected to.
     */
    fun isProxyDevice(name: String): Boolean =
        if (Checker.isMeshAvailable()
            && Checker.isServiceAvailable()
            && Checker.isDeviceNameExist(name)
        ) {
            MeshDeviceManager.getDeviceByName(name)!!.meshAddress == MeshService.getInstance().getDirectConnectedNodeAddress()
        } else {
            false
        }

    /**
     * Completion callbacks use 0 for success and 1 for failure.
     */
    private fun boolToValue(success: Boolean) = if (success) {
        0
    } else {
        1
    }

    companion object {
        /**
         * Each init call replaces it without calling destroyController on the previous engine.
         */
        private var meshEngineImpl: TLMeshEngine? = null
        val TAG = TLMeshEngine::class.java.simpleName
        fun init(context: Context, meshEngineConfig: MeshEngineConfig) {
            meshEngineImpl = TLMeshEngine(
                context = context,
                meshEngineConfig = meshEngineConfig
            )
        }

        /**
         * Throws until init has run at least once.
         */
        fun getInstance(): TLMeshEngine {
            return meshEngineImpl
                ?: throw RuntimeException("You must initialize the MeshEngine before you can use it")
        }
    }
}

/**
 * Device-type codes used by getComponentType: each is the previous one plus one, giving 1 for the
 * on/off client up to 10 for vendor specific, with 0 for unknown. Inserting a code in the middle
 * shifts every code after it.
 */
val DEVICE_TYPE_UNKNOWN =  0
val DEVICE_TYPE_GENERIC_ON_OFF_CLIENT = 1
val DEVICE_TYPE_GENERIC_LEVEL_CLIENT = DEVICE_TYPE_GENERIC_ON_OFF_CLIENT + 1
val DEVICE_TYPE_GENERIC_ON_OFF_SERVER = DEVICE_TYPE_GENERIC_LEVEL_CLIENT + 1
val DEVICE_TYPE_GENERIC_LEVEL_SERVER = DEVICE_TYPE_GENERIC_ON_OFF_SERVER + 1
val DEVICE_TYPE_LIGHT_DIMMABLE = DEVICE_TYPE_GENERIC_LEVEL_SERVER + 1
val DEVICE_TYPE_POWER_OUTLET = DEVICE_TYPE_LIGHT_DIMMABLE + 1
val DEVICE_TYPE_LIGHT_HSL = DEVICE_TYPE_POWER_OUTLET + 1
val DEVICE_TYPE_LIGHT_CTL = DEVICE_TYPE_LIGHT_HSL + 1
val DEVICE_TYPE_LIGHT_XYL = DEVICE_TYPE_LIGHT_CTL + 1
val DEVICE_TYPE_VENDOR_SPECIFIC = DEVICE_TYPE_LIGHT_XYL + 1
