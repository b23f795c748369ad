/*
 * Switches a mesh group on: clears the handler's arrival flag, records the on state, sends the
 * mesh on/off command and passes each reply's name and status to onOffComponent.
 */
package com.renbevia.smartplus.cloud

import com.evbenia.meshenginelib.MeshCommand
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.Constants

internal class BatchGroupOnRunnable(
    private var yonomiMeshCommandHandler2: YonomiMeshCommandHandler2,
    private val group: String
) :
    Runnable {
    override fun run() {
        yonomiMeshCommandHandler2.mIsCommandArrived = false
        yonomiMeshCommandHandler2.saveOnOffState(
            group,
            Constants.KEY_SWITCH_ON,
            true
        )
        // The reply's command type and address are ignored.
        MeshEngineManager.shared.mEngine.setOnOff(
            group,
            Constants.KEY_SWITCH_ON
        ) { type: MeshCommand, address: Int, name: String, status: Int ->
            yonomiMeshCommandHandler2
                .onOffComponent(name, status)
        }
    }

}
