/*
 * A scheduled task that asks the first known mesh device for its on/off state, but only while the
 * mesh service runs; it reports success whether or not it sends a request.
 */
package com.renbevia.smartplus.meshbridge

import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.TaskParams
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.meshmanagement.MeshEngine
import timber.log.Timber

class MeshBLEConnectionService : GcmTaskService() {
    override fun onRunTask(taskParams: TaskParams?): Int {
        Timber.d("onRunTask Executed")
        val meshNavigator: MeshEngine = (applicationContext as SmartPlusApplication).meshNavigator
        // Checking isNotEmpty first keeps get(0) from throwing when no devices are known.
        if (meshNavigator.isMeshServiceRunning && meshNavigator.allDevices.isNotEmpty()) {
            meshNavigator.getOnOff(meshNavigator.allDevices.get(0))
        }
        return GcmNetworkManager.RESULT_SUCCESS
    }
}
