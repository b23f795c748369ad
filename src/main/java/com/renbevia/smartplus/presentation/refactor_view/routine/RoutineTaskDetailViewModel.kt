/*
 * Holds one routine task and edits its light settings in place as the detail screen saves colour,
 * temperature, lightness and on or off state. It also passes group lookups and tracking start and
 * stop to the shared mesh engine.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager

class RoutineTaskDetailViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must be assigned before any save method runs, or they throw.
     */
    lateinit var routineTask: RoutineTaskBean
    val mSwitchOnOff by lazy { MutableLiveData<Boolean>() }

    fun getComponents(groupName: String): Array<String?> {
        return MeshEngineManager.shared.mEngine.getGroupComponent(groupName).toTypedArray()
    }

    fun saveHSL(color: Int, saturationPercent: Int) {
        // A colour of 0 is ignored, so the task keeps its earlier colour and type.
        if (color == 0) {
            return
        }
        routineTask.saturation = saturationPercent
        routineTask.color = color
        // Saving colour sets the type to HSL, and saveCCTValue sets CTL, so the later save decides
        // the type.
        routineTask.deviceType = DeviceType.DEVICE_TYPE_HSL
    }

    fun startTracking() {
        MeshEngineManager.shared.mEngine.startTracking()
    }

    fun stopTracking() {
        MeshEngineManager.shared.mEngine.stopTracking()
    }

    fun saveCCTValue(temperature: Int) {
        // A temperature of 0 is ignored and leaves the type unchanged.
        if (temperature == 0) {
            return
        }
        routineTask.cct = temperature
        routineTask.deviceType = DeviceType.DEVICE_TYPE_CTL
    }

    fun saveOnOffState(isOff: Boolean) {
        // The flag is stored as given, so true marks the task as off.
        routineTask.isOff = isOff
    }

    fun onWheelSelected(lightness: Int) {
        routineTask.lightness = lightness
    }
}
