package com.renbevia.smartplus.cloud

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.LogUtil

/**
 * The background job that keeps the mesh network connected while the app is not in front, so the
 * device commands the cloud hands on (YonomiMeshCommandHandler2) still reach the bulbs. Its tag
 * is this class's name; SmartPlusApplication cancels it by that tag when the app comes back to
 * the front, where the screens keep the connection themselves.
 */
class MeshServiceScheduler : JobService() {

    /** Reconnects the mesh network if it is down. The work ends here, so this returns false. */
    override fun onStartJob(job: JobParameters): Boolean {
        val engine = MeshEngineManager.shared.mEngine
        LogUtil.d("MeshServiceScheduler ${job.tag} network connected ${engine.isNetworkConnected}")
        if (!engine.isNetworkConnected) {
            engine.connectNetwork()
        }
        return false
    }

    /** Nothing is left running, so there is nothing to run again. */
    override fun onStopJob(job: JobParameters): Boolean = false
}
