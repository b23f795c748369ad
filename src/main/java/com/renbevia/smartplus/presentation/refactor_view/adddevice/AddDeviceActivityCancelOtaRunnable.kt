/*
 * Runs on the UI thread: stops the unprovisioned OTA upgrade through the activity's view model,
 * then clears the connected flag.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

internal class AddDeviceActivityCancelOtaRunnable(internal val task: AddDeviceActivityCancelOtaTask) : Runnable {
    override fun run() {
        task.activity.mBLEViewModel.stopUnProvisionedOTAUpgrade()
        if (task.activity.mIsConnected) {
            task.activity.mIsConnected = false
        }
    }
}
