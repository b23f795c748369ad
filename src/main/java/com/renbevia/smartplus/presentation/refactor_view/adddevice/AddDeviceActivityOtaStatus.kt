/*
 * Maps OTA status updates to the add-device screen. Progress updates the upgrade row with the
 * percentage. Success is logged, and the first success only is reported, followed by a 2 s pause,
 * a list refresh and pull-to-refresh being enabled again. An error is logged with the status
 * code's description, then shown as a dialog, a disconnected row and a snackbar, and back
 * navigation is allowed again. The function suspends for the delay, so it must be called from a
 * coroutine.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import com.telink.ota.fundation.StatusCode
import kotlinx.coroutines.delay

internal suspend fun AddDeviceActivity.handleOtaStatus(
    status: MeshEngineBLEAssistant.BLEOTAStatus,
    percentage: Int,
    code: StatusCode
){
    // Any status not listed here is ignored.
    when(status){
        MeshEngineBLEAssistant.BLEOTAStatus.IN_PROGRESS ->{
            updateUI("UPGRADE_INPROGRESS", percentage, "UPGRADE",otaHolder)
        }

        MeshEngineBLEAssistant.BLEOTAStatus.IN_SUCCESS -> {
            // The name is empty if the holder or its view is missing.
            val deviceName = otaHolder?.bleDeviceName?.text?.toString() ?: ""
            FileWrite.instance.save("FirmwareUpdate ota deviceName[$deviceName] Success", FileWrite.Level.INFO)

            // mOTACompleted keeps repeated success updates from running this block twice. It is
            // set before the delay, so an update that arrives during the pause is skipped.
            if (!mOTACompleted) {
             upgradeSuccessfully(deviceName)
                FileWrite.instance.save("upgrade refresh UI", FileWrite.Level.INFO)
                mOTACompleted = true

                delay(2000)
                onRefresh()
                findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled = true
            }
        }

        MeshEngineBLEAssistant.BLEOTAStatus.IN_ERROR -> {
            val deviceName = otaHolder?.bleDeviceName?.text?.toString() ?: ""
            LogUtil.e("$deviceName upgrade on end error")
            FileWrite.instance.save("FirmwareUpdate ota deviceName[$deviceName] error ->${code.desc}", FileWrite.Level.ERROR)
            showRefreshDialogIfNotAbleToOTA()
            updateUI("UPGRADE_DEVICE_DISCONNECTED", 0, "UPGRADE",otaHolder)
            Utility.snackBar(getString(R.string.auto_ota_update), findViewById<RelativeLayout>(R.id.addDeviceContainer))
            isBackAllow = true
        }
    }
}
