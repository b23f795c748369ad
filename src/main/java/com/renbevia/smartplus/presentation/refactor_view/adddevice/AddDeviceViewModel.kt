package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evbenia.meshenginelib.manager.MeshDeviceManager
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.ProvisionedDeviceEntity
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ble.mesh.core.ble.GattRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The add-device and voice-assistant screens' model: it fetches the firmware list that fits each
 * bulb from the firmware server (mesh, Google or Amazon list), downloads a bulb's firmware file
 * with progress, stores and names a provisioned bulb locally and in the cloud, uploads the mesh
 * network file and tests a new bulb by switching it.
 */
class AddDeviceViewModel(application: Application) : AndroidViewModel(application), ITCManagerCallback {

    /** (success, (tag of the asking step, firmware list JSON, device), error text). */
    val mDevicesData: MutableLiveData<Triple<Boolean, Triple<String, String, BluetoothDevice?>, String>> by lazy {
        MutableLiveData<Triple<Boolean, Triple<String, String, BluetoothDevice?>, String>>()
    }

    /** (percent, 1 = downloading / 2 = downloaded / 3 = failed, file path or error text). */
    val sendProgressUpdate: MutableLiveData<Triple<Int, Int, String>> by lazy {
        MutableLiveData<Triple<Int, Int, String>>()
    }

    /** Whether the network file upload after a provisioning succeeded. */
    val mPut: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    /** Every provisioning status of the current attempt, in order. */
    val mProvisionState = ArrayList<Int>()

    /** The last firmware list fetched; empty until one arrives. */
    var mFirmwareList = ""

    /** The running firmware download, so a leaving screen can cancel it. */
    var downloadJob: Job? = null

    private val client = OkHttpClient()

    /** Fetches the mesh firmware list; tag names the step that asked and comes back with the answer. */
    fun getOtaFileUrl(tag: String, device: BluetoothDevice?) = getFirmwareList(MESH_LIST, tag, device)

    fun getOtaFileUrlForGoogle(tag: String, device: BluetoothDevice) = getFirmwareList(GOOGLE_LIST, tag, device)

    fun getOtaFileUrlForAmazon(tag: String, device: BluetoothDevice) = getFirmwareList(AMAZON_LIST, tag, device)

    private fun getFirmwareList(path: String, tag: String, device: BluetoothDevice?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val json = client.newCall(request(path)).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("firmware list: HTTP ${response.code}")
                    response.body!!.string()
                }
                mFirmwareList = json
                mDevicesData.postValue(Triple(true, Triple(tag, json, device), ""))
            } catch (e: Exception) {
                LogUtil.e(e)
                mDevicesData.postValue(Triple(false, Triple(tag, "", device), e.message ?: e.toString()))
            }
        }
    }

    /** A GET of path (or of a full URL) on the firmware server the setting names. */
    private fun request(path: String) = Request.Builder()
        .url(System.getProperty(Api2Service.BASE_URL_SETTING, "")!!.toHttpUrl().resolve(path)!!)
        .build()

    /** The firmware URL for this bulb from the last list, or "" when none fits. */
    fun getDeviceSpecificURL(deviceName: String): String = Utility.getFirmwareUrlFromResponse(mFirmwareList, deviceName)

    /** The firmware version for this bulb from the last list (matched as its URL is), or "". */
    fun getDeviceVersion(deviceName: String): String {
        if (mFirmwareList.isEmpty()) return ""
        val list = JSONObject(mFirmwareList).optJSONArray("firmware") ?: return ""
        for (i in 0 until list.length()) {
            val entry = list.getJSONObject(i)
            val name = entry.optString("name")
            if (name.isNotEmpty() && deviceName.contains(name)) return entry.optString("version")
        }
        return ""
    }

    /** True when the server's dotted version is newer than the bulb's, number by number. */
    fun checkUpdateAvailable(version: String, localVersion: String): Boolean {
        val cloud = version.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val local = localVersion.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(cloud.size, local.size)) {
            val difference = cloud.getOrElse(i) { 0 } - local.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }

    /**
     * Downloads the firmware at url into the folder of the app's files, reporting progress through
     * sendProgressUpdate; the finished report carries the file's path.
     */
    fun downloadFirmwareFile(device: BluetoothDevice, url: String, folder: String) {
        FileWrite.instance.save("download firmware for ${device.address} from $url", FileWrite.Level.INFO)
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val file = File(File(getApplication<Application>().filesDir, folder), url.substringAfterLast('/'))
                file.parentFile?.mkdirs()
                client.newCall(request(url)).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("firmware: HTTP ${response.code}")
                    val body = response.body!!
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (isActive) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                if (total > 0) sendProgressUpdate.postValue(Triple((done * 100 / total).toInt(), 1, ""))
                            }
                        }
                    }
                }
                if (isActive) sendProgressUpdate.postValue(Triple(100, 2, file.absolutePath))
            } catch (e: Exception) {
                LogUtil.e(e)
                sendProgressUpdate.postValue(Triple(0, 3, e.message ?: e.toString()))
            }
        }
    }

    fun readVersionCode(callback: GattRequest.Callback) = MeshDeviceManager.readVersionCode(callback)

    fun requirePauseProvision() = MeshDeviceManager.requirePauseProvision()

    fun resumeProvision() = MeshDeviceManager.resumeProvision()

    /** Creates the new bulb in the cloud under its mesh name (name is its name before renaming). */
    fun onCreateDevice(productName: String, name: String) {
        FileWrite.instance.save("create device $productName (provisioned as $name)", FileWrite.Level.INFO)
        Utility.newCloudDevice(productName)?.let { ThinCloudManager.createDevice(it, this) }
    }

    fun addProvisionedDeviceToDatabase(deviceName: String) {
        AppDatabase.getInstance().provisionedDeviceDao.insertDevice(ProvisionedDeviceEntity().apply {
            this.deviceName = deviceName
        })
    }

    fun changeDeviceNameInDatabase(oldName: String, newName: String) {
        for (device in AppDatabase.getInstance().provisionedDeviceDao.getDevicesFromName(oldName)) {
            device.deviceName = newName
            AppDatabase.getInstance().provisionedDeviceDao.updateProvisionedDevice(device)
        }
    }

    /** Sends the new display and mesh names of the bulb known under oldName to the cloud. */
    fun updateDeviceNameInCloud(oldName: String, newName: String, meshName: String) {
        val deviceID = Utility.getDeviceIDFromName(oldName)
        if (deviceID.isNotEmpty()) {
            val custom = JsonObject()
            custom.addProperty("name", newName)
            custom.addProperty("deviceMeshName", meshName)
            ThinCloudManager.updateDeviceWithID(deviceID, custom)
            AppDatabase.getInstance().deviceDao.updateGroupName(deviceID, meshName)
        }
    }

    /** Uploads the mesh network file, which now holds the new bulb; mPut tells the result. */
    fun putFile() {
        MeshEngineManager.shared.mEngine.exportNetworkFile { _, export ->
            if (export.isNotEmpty()) {
                ThinCloudManager.putNetworkFile("meshNetwork", export, this)
            } else {
                mPut.postValue(false)
            }
        }
    }

    /** Blinks a light: off and on again three times. */
    fun testComponentByBlinking(deviceName: String) = switchOffAndOn(deviceName, 3)

    /** Switches an on/off device off and on again once. */
    fun testSwitchComponent(deviceName: String) = switchOffAndOn(deviceName, 1)

    private fun switchOffAndOn(deviceName: String, times: Int) {
        viewModelScope.launch {
            repeat(times) {
                MeshEngineManager.shared.mEngine.setOnOff(deviceName, false)
                delay(BLINK_MS)
                MeshEngineManager.shared.mEngine.setOnOff(deviceName, true)
                delay(BLINK_MS)
            }
        }
    }

    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "putNetworkFile") mPut.postValue(true)
    }

    override fun responseError(cmd: String, code: Int, message: String?) {
        LogUtil.e("$cmd failed: $code $message")
        if (cmd == "putNetworkFile") mPut.postValue(false)
    }

    companion object {
        /** The firmware server's lists (paths on its base URL). */
        const val MESH_LIST = "firmware/firmware_list.json"
        const val GOOGLE_LIST = "firmware/firmware_list_google.json"
        const val AMAZON_LIST = "firmware/firmware_list_amazon.json"
        private const val BLINK_MS = 500L
    }
}
