package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.ProvisionedDeviceEntity
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.Utility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var countDownTimer: CountDownTimer
    private var isTimerActive = false
    private var oldGroupName: String? = null
    private var oldGroupState: Boolean = false

    fun onOnOffButtonClicked(group: String, state: Boolean) {
        // Switching groups saves the new group at once. A timer still pending for the previous
        // group is cancelled and its state saved first, so it can neither be lost nor land later
        // over a newer state.
        if (oldGroupName != null && oldGroupName != group) {
            if (isTimerActive) {
                countDownTimer.cancel()
                isTimerActive = false
                saveOnOffState(oldGroupName!!, oldGroupState)
            }
            // A different group was toggled: persist this state right away
            saveOnOffState(group, state)
        } else {
            // Same group toggled again: restart the debounce timer
            if (isTimerActive) {
                // Cancelling drops the pending save, so only the latest state within the 2 s
                // window reaches the cloud. isTimerActive is true only after startTimer, so the
                // lateinit timer is always set here.
                countDownTimer.cancel()
                isTimerActive = false
            }
            startTimer(group, state)
        }

        oldGroupName = group
        oldGroupState = state
        // The mesh command goes out on every click; only the cloud save is delayed.
        MeshEngineManager.shared.mEngine.setOnOff(group, state)
    }

    private fun startTimer(groupName: String, powerState: Boolean) {
        isTimerActive = true
        // Fires once 2000 ms after the last click on the same group; onTick is empty, so the 1 ms
        // interval only drives the countdown.
        countDownTimer = object : CountDownTimer(2000, 1) {
            override fun onTick(millisUntilFinished: Long) { }

            override fun onFinish() {
                isTimerActive = false
                saveOnOffState(groupName, powerState)
            }
        }.start()
    }

    fun saveOnOffState(groupName: String, state: Boolean) {
        MeshEngineManager.shared.mEngine.getGroupComponent(groupName) { _, devices ->
            for (deviceName in devices) {
                val deviceId = Utility.getDeviceIDFromName(deviceName)
                // Device names that give an empty ID get no cloud update.
                if (deviceId.isNotEmpty()) {
                    val params = JsonObject()
                    params.addProperty("power", state)
                    ThinCloudManager.updateDeviceWithID(deviceId, params)
                }
            }
        }
    }

    fun saveAllProvisionedDevicesToDatabaseIfNotPresent() {
        val devicesFromMesh = MeshEngineManager.shared.mEngine.allDevices
        val devicesFromDB = AppDatabase.getInstance().provisionedDeviceDao.getAllProvisionedDevices()

        if (devicesFromMesh.isNotEmpty()) {
            for (meshDevice in devicesFromMesh) {
                var isDeviceAlreadyPresent = false
                if (devicesFromDB != null && devicesFromDB.isNotEmpty()) {
                    // A mesh device counts as stored when a row has the same deviceName.
                    isDeviceAlreadyPresent = devicesFromDB.any { dbDevice -> dbDevice.deviceName == meshDevice }
                }

                if (!isDeviceAlreadyPresent) {
                    val entity = ProvisionedDeviceEntity().apply {
                        this.deviceName = meshDevice
                    }

                    AppDatabase.getInstance().provisionedDeviceDao.insertDevice(entity)
                }
            }
        }
    }

    fun getUser(userId: String): Flow<UserEntity> {
        return AppDatabase.getInstance().userDao.getUser(userId).flowOn(Dispatchers.IO)
    }

    val mRoomList: MutableLiveData<List<String>> by lazy {
        MutableLiveData<List<String>>()
    }

    suspend fun getGroupData(): List<String> {
        // Retrieve groups and publish them to the room list
        val groups = MeshEngineManager.shared.mEngine.allGroups
        when {
            groups.isNotEmpty() -> {
                mRoomList.postValue(groups)
            }

            else -> {
                mRoomList.postValue(emptyList())
            }
        }

        return groups
    }

    fun getDeviceCount(groupName: String): Int {
        return MeshEngineManager.shared.mEngine.getGroupComponent(groupName).size
    }

    /**
     * Brings the home page in step with the mesh and the other home experiences (the voice
     * assistants, which see the user's cloud devices). Every sync stores mesh devices not yet
     * known as provisioned ones and republishes the rooms, so the list follows the network's
     * changes (opened, imported, connected).
     * The screen's first, full sync also creates in the cloud each mesh device that has no local
     * cloud row (CreateDeviceHandler then stores the row). Without a signed-in user for userId (no
     * row, or the blank token logout leaves) nothing goes to the cloud.
     */
    suspend fun syncDevicesWithOE(fullSync: Boolean, userId: String) {
        saveAllProvisionedDevicesToDatabaseIfNotPresent()
        if (fullSync) {
            val user: UserEntity? = getUser(userId).firstOrNull()
            if (user != null && !user.accessToken.isNullOrEmpty()) {
                val known = AppDatabase.getInstance().deviceDao.getDevices().map { it.deviceName }
                MeshEngineManager.shared.mEngine.allDevices
                    .filter { it !in known }
                    .forEach { name -> Utility.newCloudDevice(name)?.let { ThinCloudManager.createDevice(it) } }
            }
        }
        getHomePageList()
    }

    /** Reloads what the home page lists: the rooms, published on mRoomList. */
    suspend fun getHomePageList() {
        getGroupData()
    }

}
