/*
 * Runnable that switches a group off. It clears the handler's command-arrived flag, saves the off
 * state through the handler, then calls setOnOff on the shared mesh engine, whose callback passes
 * name and value to handler.onOffComponent.
 */
package com.renbevia.smartplus.cloud

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants

class SwitchOffGroupRunnable internal constructor(val handler: YonomiMeshCommandHandler2, private val group: String) : Runnable {

    override fun run() {
        handler.mIsCommandArrived = false
        // The state is saved before the engine call, so it is recorded even if the callback never
        // runs.
        handler.saveOnOffState(group, Constants.KEY_SWITCH_OFF, false)
        MeshEngineManager.shared.mEngine.setOnOff(group, Constants.KEY_SWITCH_OFF, { _, _, name, value -> handler.onOffComponent(name, value) })
    }
}
