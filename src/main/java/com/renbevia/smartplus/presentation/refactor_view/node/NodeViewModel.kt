/*
 * Turns the user's lighting choices into mesh engine commands for a named group or component. It
 * then records the resulting state in the cloud through ThinCloudManager and, for some fields, in
 * the local Room database. Group saves look up the room's components through getGroupComponent and
 * convert each component name to a device ID inside the callback. Names that yield an empty ID are
 * skipped, and each remaining device gets its own JSON update. Lightness and brightness
 * percentages are halved, with a floor of 1, before they reach the engine.
 */
package com.renbevia.smartplus.presentation.refactor_view.node

import android.app.Application
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.Utility

class NodeViewModel(application: Application): AndroidViewModel(application), ITCManagerCallback{

    var type: Int = -1

    val mSwitchOnOff: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Returns false and sends nothing when color is 0. Otherwise only the hue of color is used,
     * truncated to an int, and saturationPercent is passed unchanged. Lightness is halved and
     * floored at 1: 100 gives 50, 3 gives 1.5 and then 1, and 0 gives 1.
     */
    fun checkAndCalculateColor(color: Int, saturationPercent: Int, groupName: String, lightnessPercent: Int): Boolean {
        if(color != 0) {
            var hslValues= FloatArray(3)
            ColorUtils.colorToHSL(color, hslValues)
            if(lightnessPercent * 0.5 < 1) {
                MeshEngineManager.shared.mEngine.setHSL(groupName,hslValues[0].toInt(), saturationPercent,1)
            }else {
                MeshEngineManager.shared.mEngine.setHSL(groupName,hslValues[0].toInt(), saturationPercent,(lightnessPercent * 0.5).toInt())
            }
            return true
        }
        return false
    }

    fun startTracking() {
        MeshEngineManager.shared.mEngine.startTracking()
    }

    fun stopTracking() {
        MeshEngineManager.shared.mEngine.stopTracking()
    }

    ////******* ThinCloud Code **********************//////
    fun saveTemperatureValue(roomName: String, temperature: Int) {
        val mMeshEngine = MeshEngineManager.shared.mEngine


        mMeshEngine.getGroupComponent(
            roomName, { _, components ->
                components.forEach { component ->
                    val deviceID = Utility.getDeviceIDFromName(component)
                    if (deviceID.isNotEmpty()) {

                        val mJSONObject = JsonObject()
                        mJSONObject.addProperty("power", Constants.KEY_SWITCH_ON)
                        mJSONObject.addProperty("temperature", temperature)
                        mJSONObject.addProperty("lastColorMode", "TEMPERATURE")

                        // The local temperature is written before the cloud update, so a failing
                        // cloud call still leaves the local row changed.
                        AppDatabase.getInstance().deviceDao
                            .updateGroupTemperature(deviceID, temperature)
                        ThinCloudManager.updateDeviceWithID(
                            deviceID,
                            mJSONObject
                        )
                    }
                }
            })
    }

    /**
     * If oldName yields no device ID, nothing changes in either place. Otherwise the cloud
     * receives both newName and meshName, while the local row stores meshName as the group name.
     */
    fun updateDeviceName(oldName: String?, newName: String?, meshName: String?) {
        val deviceID: String = Utility.getDeviceIDFromName(oldName)
        if (deviceID.isNotEmpty()) {
            val mJSONObject = JsonObject()
            mJSONObject.addProperty("name", newName)
            mJSONObject.addProperty("deviceMeshName", meshName)

            ThinCloudManager.updateDeviceWithID(
                deviceID,
                mJSONObject
            )
            AppDatabase.getInstance().deviceDao.updateGroupName(deviceID, meshName)

        }
    }

    fun changeDeviceNameInDatabase(oldName: String, newName: String)
    {
        // Every provisioned device with the old name is renamed and saved one at a time; if none
        // match, nothing is written.
        val devices = AppDatabase.getInstance().provisionedDeviceDao.getDevicesFromName(oldName)
        for(device in devices) {
            device.deviceName = newName
            AppDatabase.getInstance().provisionedDeviceDao.updateProvisionedDevice(device)
        }
    }

    /**
     * Like saveTemperatureValue, but sends hue, saturation and the HUE mode, and writes nothing to
     * the local database.
     */
    fun saveHueValue(roomName: String, hue: Int, saturation: Int) {
        val mMeshEngine = MeshEngineManager.shared.mEngine


        mMeshEngine.getGroupComponent(
            roomName, { _, components ->
                components.forEach { component ->
                    val deviceID = Utility.getDeviceIDFromName(component)
                    if (deviceID.isNotEmpty()) {

                        val mJSONObject = JsonObject()
                        mJSONObject.addProperty("power", Constants.KEY_SWITCH_ON)
                        mJSONObject.addProperty("hue", hue)
                        mJSONObject.addProperty("lastColorMode", "HUE")
                        mJSONObject.addProperty("saturation", saturation)
                        ThinCloudManager.updateDeviceWithID(
                            deviceID,
                            mJSONObject
                        )
                    }
                }
            })
    }

    /**
     * Looks the device up by name through getDevicesWithId and deletes only the first match from
     * the cloud. This object is passed as the callback, and its handlers below are empty.
     */
    fun deleteDeviceFromCloud(deviceName: String) {
         val devices =
             AppDatabase.getInstance().deviceDao.getDevicesWithId(deviceName)
         if(devices.isNotEmpty()) {
             ThinCloudManager.deleteDevice(devices[0].deviceId, this)
         }
    }

    fun setOnOff(componentName: String, value: Boolean) {
        MeshEngineManager.shared.mEngine.setOnOff(componentName, value)
    }

    fun saveOnOffState(roomName: String,state: Boolean,isGroupCommand: Boolean) {

        // A group command sends the power state to every component of roomName; otherwise roomName
        // is taken as a single device name. Only power is sent, and nothing is stored locally.
        if(isGroupCommand) {
            val mMeshEngine = MeshEngineManager.shared.mEngine
            mMeshEngine.getGroupComponent(
                roomName, { _, components ->
                    components.forEach { component ->
                        val deviceIDFromName = Utility.getDeviceIDFromName(component)
                        if(deviceIDFromName.isNotEmpty()) {
                            val updateJsonObject = JsonObject()
                            updateJsonObject.addProperty("power", state)
                            ThinCloudManager.updateDeviceWithID(
                                deviceIDFromName,
                                updateJsonObject
                            )
                        }
                    }
                })
            
        }else {
            val deviceIDFromName = Utility.getDeviceIDFromName(roomName)
            if (deviceIDFromName.isNotEmpty()) {
                val updateJsonObject = JsonObject()
                updateJsonObject.addProperty("power", state)
                ThinCloudManager.updateDeviceWithID(
                    deviceIDFromName,
                    updateJsonObject
                )
            }
        }
    }

    fun onWheelSelected(name: String, levelPercent: Int) {
        // Uses the same halving as checkAndCalculateColor: 40 sends 20, while 0, 1 or any negative
        // value sends 1, so this method never sends a brightness of 0.
        if(levelPercent * 0.5 < 1) {
            MeshEngineManager.shared.mEngine.setBrightness(
                name,
                1
            )
        }else{
            MeshEngineManager.shared.mEngine.setBrightness(
                name,
                (levelPercent  * 0.5).toInt()
            )
        }
    }

    /**
     * A temperature of 0 counts as unset, so the method returns false without calling the engine.
     * Lightness is halved with the same floor of 1, and setCTL takes lightness before temperature.
     */
    fun changeCTLValue(temperature: Int,groupName: String,lightnessPercent: Int): Boolean {
        if(temperature != 0) {
            if(lightnessPercent * 0.5 < 1) {
                MeshEngineManager.shared.mEngine.setCTL(
                    groupName,
                    1,
                    temperature
                )
            }else {
                MeshEngineManager.shared.mEngine.setCTL(
                    groupName,
                    (lightnessPercent * 0.5).toInt(),
                    temperature
                )
            }
            return true
        }
        return false
    }

    /**
     * Empty, so delete results are neither reported nor retried.
     */
    override fun responseSuccess(cmd: String, obj: Any?) {
    }

    override fun responseError(cmd: String, code: Int, message: String?) {

    }
}
