package com.renbevia.smartplus.appservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.renbevia.smartplus.utils.LogUtil

/**
 * Runs while the home screen is open (HomeActivity starts it in initTask and stops it in
 * closeTasks). While it runs, a change the mesh makes to the network (a new IV index) may be
 * queued for upload to ThinCloud: TLMeshEngineStatusListener asks [isReadyToPut] before it queues
 * the upload on NetworkQueue, which carries it out. Before the home screen, or after it has
 * closed, nothing is queued; the welcome screen uploads the network on the next start.
 */
class ThinCloudSyncService : Service() {

    override fun onCreate() {
        super.onCreate()
        LogUtil.d("ThinCloudSyncService started")
        isRunning = true
    }

    override fun onDestroy() {
        isRunning = false
        LogUtil.d("ThinCloudSyncService stopped")
        super.onDestroy()
    }

    /** Started, not bound. */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Set on the main thread; read from the mesh listener's IO coroutine. */
        @Volatile
        private var isRunning = false

        /** True while the service runs, so a network upload may be queued. */
        fun isReadyToPut(): Boolean = isRunning
    }
}
