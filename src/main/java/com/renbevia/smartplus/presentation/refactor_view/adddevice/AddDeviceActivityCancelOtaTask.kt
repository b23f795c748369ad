/*
 * Cancels an OTA upgrade by stopping the BLE scan, handing the stop to the UI thread, then showing
 * the row as cancelled.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

internal class AddDeviceActivityCancelOtaTask(internal val activity: AddDeviceActivity) : Runnable {
    override fun run() {
        activity.stopBLEScan()
        activity.runOnUiThread(AddDeviceActivityCancelOtaRunnable(this))
        activity.updateUI("UPGRADE_CANCEL", 0, "UPGRADE", activity.otaHolder)
    }
}
