/*
 * Handles an OTA upgrade that failed with GATT status 1. Invoking it logs the error to logcat and
 * the log file. After a three-second delay it rescans on the main thread, shows a snackbar in the
 * add-device container and opens the failure popup with the firmware flag set.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddDeviceActivityInitObserver3(private val activity: AddDeviceActivity) : () -> Unit {
    override fun invoke() {
        val holder = activity.otaHolder
        // Falls back to an empty name when the OTA holder or its name view is null, so the log
        // lines still build.
        val deviceName = holder?.bleDeviceName?.text ?: ""

        "$deviceName upgrade error because gatt status = 1".apply {
            LogUtil.e(this)
            FileWrite.instance.save(
                "FirmwareUpdate ota deviceName[$deviceName] error because gatt status = 1",
                FileWrite.Level.ERROR
            )
            // Because the coroutine runs in lifecycleScope, the delayed retry is cancelled if the
            // activity is destroyed first.
            activity.lifecycleScope.launch {
                delay(3000)
                withContext(Dispatchers.Main) {
                    activity.reScan()
                    Utility.snackBar(
                        activity.getString(R.string.auto_ota_update),
                        activity.findViewById<RelativeLayout>(R.id.addDeviceContainer)
                    )
                    activity.showPop(true)
                }
            }
        }
    }
}
