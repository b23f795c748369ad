/*
 * Flags a reconnect that takes too long: startChecker launches one delayed coroutine on the mesh
 * engine's scope, which sets isReconnectThreshold if devices exist and the network is still down
 * after the timeout; stopChecker cancels it.
 */
package com.renbevia.smartplus

import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ConnectionTimeoutChecker {

    private val scope = MeshEngineManager.shared.mEngine.job
    private var job: Job? = null


    fun startChecker(timeout: Long) {
        if (MeshEngineManager.shared.mEngine.isReconnectThreshold) return

        if (MeshEngineManager.shared.mEngine.isNetworkConnected) return

        // An active check is kept, so repeated calls do not restart the countdown.
        job?.run {
            if (isActive) return
        }

        LogUtil.d("wayne_check reconnecting check start")

        job = scope.launch {
            delay(timeout)
            val mEngine = MeshEngineManager.shared.mEngine
            if (!mEngine.allDevices.isEmpty() && !mEngine.isNetworkConnected) {
                LogUtil.d("wayne_check reconnecting reach the threshold")
                mEngine.isReconnectThreshold = true
            }
        }
    }

    fun stopChecker() {
        LogUtil.d("wayne_check reconnecting check stop")
        job?.cancel()
    }

}
