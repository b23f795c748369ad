/*
 * Restarts the unprovisioned OTA upgrade: stops any running one, then starts it for the given
 * device after a 2000 ms pause.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.os.Handler
import com.renbevia.smartplus.telinkutility.LEDBleDevice

internal class AddDeviceActivityConnectDeviceTask(
    internal val activity: AddDeviceActivity,
    internal val bluetoothDevice: LEDBleDevice?
) : Runnable {

    override fun run() {
        activity.mBLEViewModel.stopUnProvisionedOTAUpgrade()
        // The no-argument Handler uses the calling thread's Looper, so this must run on a thread
        // that has one.
        Handler().postDelayed(
            AddDeviceActivityConnectDeviceRunnable(this),
            2000L
        )
    }
}
