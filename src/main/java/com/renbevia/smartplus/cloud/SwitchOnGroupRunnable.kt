/*
 * Switches a group on. It resets handler.mIsCommandArrived, saves the on state, then asks the
 * shared mesh engine to set it, with results going to handler.onOffComponent.
 */
package com.renbevia.smartplus.cloud

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants

class SwitchOnGroupRunnable internal constructor(val handler: YonomiMeshCommandHandler2, val group: String) : Runnable {

    override fun run() {
        handler.mIsCommandArrived = false
        handler.saveOnOffState(group, Constants.KEY_SWITCH_ON, false)
        MeshEngineManager.shared.mEngine.setOnOff(group, Constants.KEY_SWITCH_ON, { _, _, name, value -> handler.onOffComponent(name, value) })
    }
}
