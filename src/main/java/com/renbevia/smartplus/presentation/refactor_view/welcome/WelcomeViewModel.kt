package com.renbevia.smartplus.presentation.refactor_view.welcome

import android.app.Application
import android.content.res.Resources
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.api.ApiResponseCodes
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.api.model.NetWorkFileBean
import com.renbevia.smartplus.appservice.ThinCloudSyncUtils
import com.renbevia.smartplus.data.repository.SntpClient
import com.renbevia.smartplus.ext.safeToInt
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.DeviceEntity
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response
import java.text.SimpleDateFormat
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Drives startup on the welcome screen. The result goes to mInitializeSuccess as Pair(success,
 * stage), where stage is GET_USER, GET_DEVICE or GET_NETWORK_FILE.
 */
class WelcomeViewModel(application: Application):AndroidViewModel(application), ITCManagerCallback {
    /**
     * Kept from the getDevices step for reconciliation after the network file is imported. It is
     * null if that response was null.
     */
    var devices: Response<List<Device>>? = null
    val tag: String = "welcomeInit"
    val resources: Resources = application.resources
    /**
     * Replaced by the id from the getUser response and used to find the local user afterwards.
     */
    var userId: String = "Unkown"
    var networkVersion: Int = 0
    /**
     * When true, the stored user is ignored and the cloud chain runs.
     */
    var manuallyLogin: Boolean = false
    /**
     * When true, a 404 on the network file creates a new mesh instead of loading the local one.
     */
    var registered: Boolean = false
    /**
     * Stage codes used as the second element of mInitializeSuccess.
     */
    val GET_USER = 0
    val GET_DEVICE = 1
    val GET_NETWORK_FILE = 2
    val mInitializeText:MutableLiveData<WelcomeActivity.Init> by lazy { MutableLiveData<WelcomeActivity.Init>() }
    val mSnackText:MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val mInitializeSuccess:MutableLiveData<Pair<Boolean,Int>> by lazy { MutableLiveData<Pair<Boolean,Int>>() }

    /**
     * Uses the stored user and its network file when present and the login was not manual. Every
     * other case goes through the cloud chain that starts at getUser.
     */
    fun checkNetWork() {
        viewModelScope.launch {
            val userId = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .getString("user_id", "") ?: ""
            val user = AppDatabase.instance.userDao.users.find {
                (userId == it.userId)
            }
            if (user == null) {
                FileWrite.instance.save("user empty for database,so getUser detail", FileWrite.Level.DEBUG)
                ThinCloudManager.getUser(this@WelcomeViewModel)
                return@launch
            }
            if (manuallyLogin) {
                FileWrite.instance.save("userId manually login,so getUser detail", FileWrite.Level.DEBUG)
                LogUtil.e("userId manually login,so getUser detail", tag)
                ThinCloudManager.getUser(this@WelcomeViewModel)
                return@launch
            }
            FileWrite.instance.save("userId auto login", FileWrite.Level.DEBUG)
            val json = user.networkJson
            if (json == null) {
                FileWrite.instance.save("user json empty for database,so getUser detail", FileWrite.Level.DEBUG)
                ThinCloudManager.getUser(this@WelcomeViewModel)
                return@launch
            }
            LogUtil.e("userId auto login", tag)
            // Mesh names are taken from the stored file before openMesh, which passes
            // mProvisionName and mNetworkName to the engine.
            MeshEngineManager.shared.autoEngineSwitch()
            syncMeshName(json)
            val openFlag = openMesh()
            if (!openFlag) {
                mInitializeSuccess.postValue(Pair(false, GET_NETWORK_FILE))
                LogUtil.e("openNetworkError")
                FileWrite.instance.save("openNetworkError", FileWrite.Level.DEBUG)
                return@launch
            }
            // The syncData result only selects the log message; success is posted either way.
            if (ThinCloudSyncUtils.syncData(json)) {
                FileWrite.instance.save("reopen meshNetwork,toHomeActivity", FileWrite.Level.DEBUG)
            } else {
                FileWrite.instance.save("open meshNetwork,toHomeActivity", FileWrite.Level.DEBUG)
            }
            mInitializeSuccess.postValue(Pair(true, GET_NETWORK_FILE))

        }
    }

    /**
     * Suspends until the engine reports the open result. Status 0 means opened. If the engine
     * never calls back, the coroutine stays suspended.
     */
    private suspend fun openMesh(): Boolean {
        return suspendCoroutine<Boolean> { continuation ->
            // the engine may report more than once; only the first status resumes
            var hasResumed: Boolean = false
            MeshEngineManager.shared.mEngine.let {
                it.openNetwork(it.mProvisionName, it.mNetworkName) { _, status ->
                    if (hasResumed) return@openNetwork
                    hasResumed = true
                    if (status == 0) {
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            }
        }
    }

    /**
     * The cloud steps run in a fixed chain: getUser, then getDevices, then getNetworkFile. The
     * getNetworkFile branch relies on userId and networkVersion from the first step and devices
     * from the second, so the order must not change.
     */
    override fun responseSuccess(cmd: String, obj: Any?) {
        if ("getDevices" == cmd) {
            val response = obj as Response<List<Device>>?
            devices = response
            if (response != null) {
                LogUtil.d("get device list : ${response.body()}", tag)
                FileWrite.instance.save("get device list : ${response.body()}", FileWrite.Level.DEBUG)
                insertDevices(response.body())
            }
            // The network file is requested even when the device response was null.
            ThinCloudManager.getNetworkFile(
                "meshNetwork",
                this
            )
        } else if ("getUser" == cmd) {
            val response = obj as Response<User>
            // setValue, unlike postValue, must be called on the main thread.
            mInitializeText.value = WelcomeActivity.Init.CHECKING_FOR_NETWORK
            if (response.body() != null) {
                val user = response.body()
                if (user != null) {
                    AppDatabase.instance.resetUser(user)
                }
            }
            response.body()?.custom()?.let { networkVersion = it.networkJsonVersion() }
            response.body()?.userId()?.let { userId = it }
            // The NTP time and the elapsedRealtime reading taken right after it are stored in one
            // edit. Time since the sync can then be measured with the monotonic clock. getDevices
            // is only issued once they are saved.
            viewModelScope.launch(Dispatchers.Main) {
                val serverTime = ThinCloudSyncUtils.getGMTTimeByNTP(SntpClient())
                val editor = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).edit()
                editor.putLong("server_time", serverTime)
                FileWrite.instance.save("---------- setting timestamp $serverTime  ------------", FileWrite.Level.DEBUG)
                editor.putLong("elapse_real_time", SystemClock.elapsedRealtime())
                editor.apply()
                ThinCloudManager.getDevices(
                    this@WelcomeViewModel
                )
            }
        } else if ("getNetworkFile" == cmd) {
            val response = obj as Response<ResponseBody>?
            val networkJson = response?.body()?.string()
            if (networkJson != null) {
                viewModelScope.launch {
                    val cloudJson = networkJson
                    // This matches on the userId field set from the getUser response, not on the
                    // stored preference.
                    val localUser = AppDatabase.instance.userDao.users.find {
                        it.userId == this@WelcomeViewModel.userId
                    }
                    if (localUser == null) {
                        mInitializeSuccess.postValue(Pair(false, GET_USER))
                        return@launch
                    }
                    // the network files hold the mesh keys, so only their size is logged
                    FileWrite.instance.save(
                        "localJson \n length ${localUser.networkJson?.length ?: 0}",
                        FileWrite.Level.DEBUG
                    )
                    FileWrite.instance.save("networkJson \n length ${cloudJson.length}", FileWrite.Level.DEBUG)
                    val localVersion = safeToInt(localUser.timestamp)

                    FileWrite.instance.save(
                        "Comparison of versions: localVersion[$localVersion]--->networkVersion[$networkVersion]",
                        FileWrite.Level.DEBUG
                    )
                    // Local data wins only when its timestamp is strictly newer than the cloud
                    // networkJsonVersion. For local 7 and cloud 5 the local JSON is used. For 5
                    // and 5 the cloud JSON is used and the local timestamp is set to 5.
                    var comparisonResult: String? = null
                    if (localVersion > networkVersion) {
                        comparisonResult = localUser.networkJson
                    } else {
                        AppDatabase.instance.updateUserTimestamp(networkVersion.toLong())
                    }

                    var currentJson: String? = ""

                    // A newer local record with a null or empty networkJson still falls back to
                    // the cloud file.
                    if (comparisonResult.isNullOrEmpty()) {
                        FileWrite.instance.save("importNetworkFile", FileWrite.Level.DEBUG)
                        currentJson = cloudJson
                    } else {
                        FileWrite.instance.save("openNetworkFile", FileWrite.Level.DEBUG)
                        currentJson = comparisonResult
                    }

                    MeshEngineManager.shared.autoEngineSwitch()
                    delay(1000)
                    syncMeshName(currentJson)
                    val importResult = importMesh(currentJson)
                    if (!importResult) {
                        FileWrite.instance.save(
                            "importNetworkError",
                            FileWrite.Level.DEBUG
                        )
                        // viewModelScope runs on the main thread, so setValue is allowed here.
                        mInitializeSuccess.value = Pair(false, GET_NETWORK_FILE)
                        return@launch
                    }
                    // The engine's current state is uploaded back to the cloud. An empty export is
                    // not sent, and the upload is not awaited.
                    MeshEngineManager.shared.mEngine.exportNetworkFile { _, export ->
                        if (export.isNotEmpty()) {
                            ThinCloudManager.putNetworkFile(
                                "meshNetwork",
                                export,
                                this@WelcomeViewModel
                            )
                        }
                    }
                    syncCloudDevicesWithNetwork(
                        devices?.body()
                    )

                    // currentJson is never null here. It is either the cloud string or a non-empty
                    // local one.
                    if (ThinCloudSyncUtils.syncData(currentJson!!)) {
                        FileWrite.instance.save(
                            "reopen meshNetwork,toHomeActivity",
                            FileWrite.Level.DEBUG
                        )
                    } else {
                        FileWrite.instance.save(
                            "open meshNetwork,toHomeActivity",
                            FileWrite.Level.DEBUG
                        )
                    }
                    // Success for this path is posted inside insertExistedGroupsInDatabase, after
                    // its delay, not here.
                    insertExistedGroupsInDatabase()
                }
            } else {
                createMeshNetwork()
            }
        }
    }

    /**
     * json must be non-null. On status 0 the all-devices group is created if it is missing before
     * the caller resumes.
     */
    private suspend fun importMesh(json: String?): Boolean {
        return suspendCoroutine { continuation ->
            // the engine may report more than once; only the first status resumes
            var hasResumed: Boolean = false
            MeshEngineManager.shared.mEngine.let {
                it.importNetworkFile(json!!) { _, status ->
                    if (hasResumed) return@importNetworkFile
                    hasResumed = true
                    LogUtil.e("importNetworkFile status ->" + status, tag)
                    if (status == 0) {
                        if (!MeshEngineManager.shared.mEngine.allGroupsIncludeMaster.contains(
                                "SYLVANIA_ALL_DEVICE_GROUP")
                        ) {
                            MeshEngineManager.shared.mEngine.createGroup(
                                "SYLVANIA_ALL_DEVICE_GROUP"
                            )
                        }
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            }
        }
    }

    /**
     * Gson returns null for a null JSON string, which leaves both names unchanged. Only the fields
     * present in the file replace the engine's names, and the provisioner name comes from the
     * first entry.
     */
    fun syncMeshName(json: String?) {
        Gson().fromJson(json, NetWorkFileBean::class.java)
            ?.let {
                MeshEngineManager.shared.mEngine.mNetworkName =
                    it.meshName ?: MeshEngineManager.shared.mEngine.mNetworkName
                MeshEngineManager.shared.mEngine.mProvisionName =
                    it.provisioners?.get(0)?.provisionerName
                        ?: MeshEngineManager.shared.mEngine.mProvisionName
            }
    }

    /**
     * A 404 on getNetworkFile for a registered user creates a fresh mesh. Otherwise the local
     * database file is imported, and a mesh is created when there is no local user or JSON. Any
     * other error code is reported as a GET_NETWORK_FILE failure.
     */
    override fun responseError(cmd: String, code: Int, message: String?) {
        if ("getUser" == cmd) {
            FileWrite.instance.save("getUser error code->$code msg->$message", FileWrite.Level.ERROR)
            // A 404 deletes the stored user as well as reporting the failure.
            if (code == ApiResponseCodes.RESPONSE_CODE_NOT_FOUND) {
                ThinCloudTokenManager.instance.deleteUser()
                LogUtil.d("checked the GET_USER 404! Delete user!", tag)
            }
            mInitializeSuccess.postValue(Pair(false, GET_USER))
        } else if ("getDevices" == cmd) {
            FileWrite.instance.save("get device list error code->$code msg->$message", FileWrite.Level.ERROR)
            mInitializeSuccess.postValue(Pair(false, GET_DEVICE))
        } else if ("getNetworkFile" == cmd) {
            FileWrite.instance.save("get networkFile error code->$code msg->$message", FileWrite.Level.ERROR)

            if (code == ApiResponseCodes.RESPONSE_CODE_NOT_FOUND) {
                if (registered) {
                    FileWrite.instance.save("user not exist mesh,so create mesh", FileWrite.Level.ERROR)
                    LogUtil.e(message, tag)
                    createMeshNetwork()
                    return
                }
                FileWrite.instance.save("get user file 404,so load database file", FileWrite.Level.DEBUG)
                val userId = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                    .getString("user_id", "") ?: ""
                val localUser = AppDatabase.instance.userDao.users.find { userId == it.userId }
                if (localUser == null) {
                    FileWrite.instance.save(
                        "get user file 404,database is empty,so create mesh",
                        FileWrite.Level.DEBUG
                    )
                    createMeshNetwork()
                    return
                }
                if (localUser.networkJson != null) {
                    syncMeshName(localUser.networkJson)
                    MeshEngineManager.shared.mEngine.importNetworkFile(
                        localUser.networkJson!!
                    ) { _, status ->
                        LogUtil.e("importNetworkFile status ->$status", tag)
                        if (status == 0) {
                            if (!MeshEngineManager.shared.mEngine.allGroupsIncludeMaster.contains(
                                    "SYLVANIA_ALL_DEVICE_GROUP")
                            ) {
                                MeshEngineManager.shared.mEngine.createGroup(
                                    "SYLVANIA_ALL_DEVICE_GROUP"
                                )
                            }
                            MeshEngineManager.shared.mEngine.exportNetworkFile { _, export ->
                                if (export.isNotEmpty()) {
                                    ThinCloudManager.putNetworkFile(
                                        "meshNetwork",
                                        export,
                                        this@WelcomeViewModel
                                    )
                                }
                            }
                            syncCloudDevicesWithNetwork(
                                devices?.body()
                            )
                            insertExistedGroupsInDatabase()
                        } else {
                            mInitializeSuccess.postValue(Pair(false, GET_NETWORK_FILE))
                        }
                    }
                } else {
                    FileWrite.instance.save(
                        "get user file 404,json in database is empty,so create mesh",
                        FileWrite.Level.DEBUG
                    )
                    createMeshNetwork()
                }
            } else {
                mInitializeSuccess.postValue(Pair(false, GET_NETWORK_FILE))
            }
        }
    }

    /**
     * A local network with the same name is deleted first so createNetwork starts clean. After
     * creation, the master group is made, the network is opened, its export is uploaded, and the
     * groups step then posts success.
     */
    private fun createMeshNetwork() {
        MeshEngineManager.shared.mEngine.getAllNetworks { _, response ->
            if (response!!.contains(MeshEngineManager.shared.mEngine.mNetworkName)) {
                FileWrite.instance.save(
                    "local contains ${MeshEngineManager.shared.mEngine.mNetworkName} ,so delete and create",
                    FileWrite.Level.DEBUG
                )
                MeshEngineManager.shared.mEngine.deleteNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName
                )
            }
            mInitializeText.postValue(WelcomeActivity.Init.NETWORK_NOT_PRESENT)
            MeshEngineManager.shared.mEngine.createNetwork(
                MeshEngineManager.shared.mEngine.mProvisionName,
                MeshEngineManager.shared.mEngine.mNetworkName
            )
            { _, status ->
                FileWrite.instance.save(
                    "user not exist mesh,so create mesh ,status ->$status",
                    FileWrite.Level.INFO
                )
                LogUtil.e("createNetwork status->$status", tag)
                if (status == 0) {
                    FileWrite.instance.save(
                        "Create group Constants.SYLVANIA_ALL_DEVICE_GROUP",
                        FileWrite.Level.INFO
                    )
                    MeshEngineManager.shared.mEngine.createGroup(
                        "SYLVANIA_ALL_DEVICE_GROUP"
                    )

                    mInitializeText.postValue(WelcomeActivity.Init.BLUETOOTH_CONNECTION_CREATED)
                    MeshEngineManager.shared.mEngine.openNetwork(
                        MeshEngineManager.shared.mEngine.mProvisionName,
                        MeshEngineManager.shared.mEngine.mNetworkName
                    ) { _, open ->
                        FileWrite.instance.save("open network,status ->$open", FileWrite.Level.INFO)
                        if (open == 0) {
                            MeshEngineManager.shared.mEngine.exportNetworkFile { _, export ->
                                if (export.isNotEmpty()) {
                                    ThinCloudManager.putNetworkFile(
                                        "meshNetwork",
                                        export,
                                        this@WelcomeViewModel
                                    )
                                }
                            }
                            insertExistedGroupsInDatabase()
                        } else {
                            mInitializeSuccess.postValue(Pair(false, GET_NETWORK_FILE))
                        }
                    }
                } else {
                    mInitializeSuccess.postValue(Pair(false, GET_NETWORK_FILE))
                }
            }
        }
    }

    /**
     * Reconciles the cloud device list with the mesh engine's device names. Mesh names no cloud
     * entry claims are created in the cloud, and cloud entries with no mesh counterpart are
     * deleted. A null cloud list creates and deletes nothing.
     */
    fun syncCloudDevicesWithNetwork(cloudDevices: List<Device>?) {
        val meshDevices = MeshEngineManager.shared.mEngine.allDevices
        val newDevices = ArrayList<String>()
        val deleteDevices = ArrayList<String>()
        val checkDevices = ArrayList<Device>()
        if (cloudDevices != null) {
            if (meshDevices != null) {
                newDevices.addAll(meshDevices)
            }
            for (device in cloudDevices!!) {
                var deviceName: String
                if (device.custom().has("deviceMeshName")) {
                    deviceName = device.custom().get("deviceMeshName").asString
                } else {
                    deviceName = device.custom().get("name").asString
                    // Entries without deviceMeshName that are virtual light groups are always
                    // deleted.
                    if (isMeshGroup(device)) {
                        deleteDevices.add(device.deviceId())
                        continue
                    }
                }
                // An empty list means either the mesh has no devices or every mesh name is already
                // claimed, so this cloud entry is deleted. For example, with mesh and cloud
                // [A-1, B-2], A-1 is matched first and B-2 is then deleted here.
                if (newDevices.size == 0) {
                    ThinCloudManager.deleteDevice(
                        device.deviceId(),
                        this
                    )
                } else if (newDevices.contains(deviceName)) {
                    newDevices.remove(deviceName)
                    checkDevices.add(device)
                } else {
                    // This is a duplicate or stale entry. When an already matched device shares
                    // its name, the one created earlier is kept. If the kept one was created at
                    // 10:00 and this one at 09:00, the 10:00 entry is deleted and this one takes
                    // its place.
                    if (checkWhichDeviceToDelete(checkDevices, device)) {
                        deleteDevices.add(device.deviceId())
                    } else {
                        val oldOne = getSimilarDeviceFromList(checkDevices, device)
                        if (oldOne != null) {
                            deleteDevices.add(oldOne.deviceId())
                        }
                        checkDevices.remove(oldOne)
                        checkDevices.add(device)
                    }
                }
            }
        }
        if (newDevices.size > 0) {
            for (name in newDevices) {
                addMissingDevice(name)
            }
        }
        for (id in deleteDevices) {
            ThinCloudManager.deleteDevice(id, this)
        }
    }

    /**
     * The display name is the text before the first '-'. For example, "A19-3F2C" becomes "A19".
     * Nothing is created unless the engine reports a component type, and the first type picks the
     * device type.
     */
    private fun addMissingDevice(deviceName: String) {
        Utility.newCloudDevice(deviceName)?.let { ThinCloudManager.createDevice(it, this) }
    }

    private fun getSimilarDeviceFromList(
        oldDevices: List<Device>,
        device: Device
    ): Device? {
        for (dev in oldDevices) {
            var oldName =
                if (getNotNullString(dev.custom(), "name"))
                    dev.custom().get("name").asString
                else dev.custom().get("deviceMeshName").asString
            var newName =
                if (getNotNullString(device.custom(), "name"))
                    device.custom().get("name").asString
                else device.custom().get("deviceMeshName").asString
            if (oldName == newName) {
                return dev
            }
        }
        return null
    }

    private fun isMeshGroup(device: Device): Boolean {
        return (device.devicetypeId() == "virtual-light-group")
    }

    private fun checkWhichDeviceToDelete(oldDevices: List<Device>, device: Device): Boolean {
        var oldOne: Device? = null
        for (dev in oldDevices) {
            var oldName =
                if (getNotNullString(dev.custom(), "name"))
                    dev.custom().get("name").asString
                else dev.custom().get("deviceMeshName").asString
            var newName =
                if (getNotNullString(device.custom(), "name"))
                    device.custom().get("name").asString
                else device.custom().get("deviceMeshName").asString
            if (oldName == newName) {
                oldOne = dev
                break
            }
        }
        if (oldOne == null) {
            return true
        }
        // Both timestamps go through the same pattern and zone, so they compare consistently. Text
        // that does not match makes parse throw.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val oldDate = dateFormat.parse(oldOne!!.createdAt())
        val newDate = dateFormat.parse(device!!.createdAt())
        // An incoming device with a creation time equal to or later than the matched one is the
        // one marked for deletion.
        return (oldDate?.getTime() ?: 0) <= (newDate?.getTime() ?: 0)
    }

    /**
     * Callers read "name" when this returns true and "deviceMeshName" otherwise.
     */
    fun getNotNullString(custom: JsonObject, key: String): Boolean {
        if (custom.has(key)) {
            return custom.get(key) != null
        }
        return false
    }

    /**
     * Known ids only get brightness and temperature updated, while unknown ids are inserted.
     * custom must carry brightness and temperature, plus hue and saturation for new rows, because
     * a missing key makes asInt fail.
     */
    private fun insertDevices(devices: List<Device>?) {
        val deviceDao = AppDatabase.instance.deviceDao
        val localDevices = deviceDao.devices
        if (devices != null) {
            for (device in devices!!) {
                var isKnown = false
                for (localDevice in localDevices) {
                    if (device.deviceId() != localDevice.deviceId) {
                        continue
                    }
                    deviceDao.updateGroupBrigtness(
                        localDevice.deviceId,
                        device.custom().get("brightness").asInt
                    )
                    deviceDao.updateGroupTemperature(
                        localDevice.deviceId,
                        device.custom().get("temperature").asInt
                    )
                    // The flag is set when a row with this id already exists, and only then is the
                    // insert skipped.
                    isKnown = true
                    break
                }
                if (!isKnown) {
                    val deviceEntity = DeviceEntity()
                    deviceEntity.deviceId = device.deviceId()
                    deviceEntity.physicalId = device.physicalId()
                    deviceEntity.deviceTypeId = device.devicetypeId()
                    deviceEntity.deviceName = device.custom().get("deviceMeshName")?.asString
                    deviceEntity.deviceHue = device.custom().get("hue").asInt
                    deviceEntity.deviceBrightness = device.custom().get("brightness").asInt
                    deviceEntity.deviceSaturation = device.custom().get("saturation").asInt
                    deviceEntity.deviceCct = device.custom().get("temperature").asInt
                    deviceDao.insertDevice(deviceEntity)
                }
            }
        }
    }

    /**
     * Ensures the master group exists and adds a row for each group whose id matches an existing
     * device row. It then posts the startup success after one second.
     */
    fun insertExistedGroupsInDatabase() {
        viewModelScope.launch {
            // This list is read before createGroup, so a group created just below is not part of
            // this loop.
            val groups = MeshEngineManager.shared.mEngine.allGroupsIncludeMaster
            val db = AppDatabase.instance
            val deviceDao = db.deviceDao
            val devices = deviceDao.getDevices()

            val allDevicesGroupId = "SYLVANIA_ALL_DEVICE_GROUP"
            if(!groups.contains(allDevicesGroupId)) {
                MeshEngineManager.shared.mEngine.createGroup(allDevicesGroupId)
            }

            for (group in groups) {
                val device = devices.find { it.deviceId == group }
                if (device != null) {
                    LogUtil.i("database add to Device:", tag)
                    val deviceEntity = DeviceEntity()
                    deviceEntity.deviceId = group
                    deviceEntity.deviceTypeId = device.deviceTypeId
                    deviceEntity.physicalId = ""
                    deviceEntity.deviceName = group
                    deviceEntity.deviceHue = 0
                    deviceEntity.deviceBrightness = 100
                    deviceEntity.deviceSaturation = 100
                    deviceEntity.deviceCct = 2700
                    LogUtil.json(Gson().toJson(deviceEntity), tag)
                    deviceDao.insertDevice(deviceEntity)
                }
            }

            delay(1000)
            mInitializeSuccess.postValue(Pair(true, GET_NETWORK_FILE))
        }
    }
}
