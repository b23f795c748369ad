/*
 * Starts the unprovisioned OTA upgrade of the task's device with the activity's firmware.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

internal class AddDeviceActivityConnectDeviceRunnable(internal val task: AddDeviceActivityConnectDeviceTask) :
    Runnable {
    override fun run() {
        task.activity.mBLEViewModel.startUnprovisionedOTAUpgrade(
            task.activity.homeKitToMeshFirmware,
            task.bluetoothDevice!!,
            null
        )
    }
}
