/*
 * Builds the routine task list from the mesh engine.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager

class RoutineTaskViewModel(application: Application) : AndroidViewModel(application) {

    fun getAllDevices(): List<RoutineTaskBean> {
        val devices = mutableListOf<RoutineTaskBean>()
        // Groups are added before devices, so the list shows all groups first.
        for (name in MeshEngineManager.shared.mEngine.allGroups) {
            val routineTaskBean = RoutineTaskBean(
                deviceName = name,
                isGroup = true
            )
            devices.add(routineTaskBean)
        }
        // Each device gets isGroup false, which makes the adapter use the device icon lookup
        // instead of the group one.
        val deviceList = MeshEngineManager.shared.mEngine.allDevices
        for (name in deviceList) {
            val routineTaskBean = RoutineTaskBean(
                deviceName = name,
                isGroup = false
            )
            devices.add(routineTaskBean)
        }
        return devices
    }
}
