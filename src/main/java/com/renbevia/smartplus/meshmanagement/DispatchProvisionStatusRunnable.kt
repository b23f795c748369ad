package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
/**
 * Runnable that passes a provision status change to the provision-changed handler of the given observer.
 */

internal class DispatchProvisionStatusRunnable (val handlers: MeshEngineChangeHandlers,
                                                val status: Int) : Runnable {
    override fun run() {
        // Every status goes out under the PROVISION_DEVICE command string. If no provision handler
        // is registered, the status is dropped.
        handlers.provisionChangedHandler?.invoke(MeshCommand.PROVISION_DEVICE.str, status)
    }

}
