/*
 * Receives status events from the mesh component manager and forwards them to TLMeshEngine. Proxy
 * connection changes become network-status dispatches, and crash and reconnect-threshold events
 * set engine flags. Node phase events go to the engine's optional callback. IV index changes are
 * written to the current user's database row on an IO coroutine and may queue a user-file upload.
 * The packet callbacks are empty.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import androidx.preference.PreferenceManager

import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.manager.MeshComponentManager
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.NodePhaseStatusChangedEvent
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.appservice.ThinCloudSyncService
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.logfile.FileWrite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TLMeshEngineStatusListener(private val engine: TLMeshEngine) : MeshComponentManager.OnStatusChangeListener {

    override fun onProxyConnect(isConnected: Boolean) {
        FileWrite.getInstance().save("Mesh isConnected $isConnected", FileWrite.Level.INFO)
        LogHelper.w(TLMeshEngine.TAG, "isConnected $isConnected")
        // A connect reports CONNECT_NETWORK with CONNECT_SUCCESS. A disconnect reports
        // DISCONNECT_NETWORK with CONNECT_ERROR.
        if (isConnected) {
            engine.dispatchNetworkStatusChangeHandler(MeshCommand.CONNECT_NETWORK.str, MeshState.CONNECT_SUCCESS)
        } else {
            engine.dispatchNetworkStatusChangeHandler(MeshCommand.DISCONNECT_NETWORK.str, MeshState.CONNECT_ERROR)
        }
    }

    override fun onMeshSeqChanged(ivIndex: Int, sequenceNumber: Int) {
        LogHelper.w(TLMeshEngine.TAG, "isMeshSeqChanged ivIndex:$ivIndex sequenceNumber$sequenceNumber")
        FileWrite.getInstance().save("iv - $ivIndex, seq - $sequenceNumber", FileWrite.Level.INFO)
        // Database work runs in the engine's job on the IO dispatcher, so this callback returns at
        // once.
        engine.job.launch(Dispatchers.IO) {
            // With no network connection the change is skipped entirely and is not stored.
            if (!engine.isNetworkConnected) { return@launch }
            val context = SmartPlusApplication.appContext
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val userId = pref.getString("user_id", "") ?: ""
            // first() takes the current emission of the user flow. A null user means nothing is
            // stored.
            val dbUser = AppDatabase.getInstance().getUserDao().getUser(userId).first()
            dbUser?.apply {
                // Persist a newer IV index and schedule an upload when possible
                if (this.ivIndex < ivIndex) {
                    // Only a strictly larger value is stored. For example, with 3 stored, an event
                    // with 4 updates the row, while 3 or 2 are ignored. The sequence number is
                    // only logged.
                    FileWrite.getInstance().save("ivIndexChanged ->$ivIndex,sequenceNumber$sequenceNumber", FileWrite.Level.INFO)
                    this.ivIndex = ivIndex
                    AppDatabase.getInstance().getUserDao().updateUser(this)
                    // The upload is queued only when the sync service is ready. Otherwise the row
                    // holds the new IV index with no PUT queued.
                    if (ThinCloudSyncService.isReadyToPut()) {
                        FileWrite.getInstance().save("ivIndexChanged and isReady to putFile" , FileWrite.Level.INFO)
                        NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
                    }
                }
            }
        }
    }

    override fun onMeshCrashed() {
        LogHelper.w(TLMeshEngine.TAG, "received the callback that the network being used is crashed, need reset network manually!")
        FileWrite.getInstance().save("received the callback that the network being used is crashed, need reset network manually!", FileWrite.Level.INFO)
        // Only marks the engine's network health; no recovery is started here.
        engine.mCurrentNetworkHealthy = MeshEngine.NetworkInfoHealthy.CRASHED
    }

    override fun onNodePhaseStatus(event: NodePhaseStatusChangedEvent) {
        val nodeInfo = event.nodeInfo;
        val status = event.status;
        val phase = event.phase;
        LogHelper.w(TLMeshEngine.TAG, "received onNodePhaseStatus nodeName -> ${nodeInfo.name} status -> $status  phase -> $phase")
        FileWrite.getInstance().save("received onNodePhaseStatus nodeName -> ${nodeInfo.name} status -> $status  phase -> $phase", FileWrite.Level.INFO)
        // The event is logged even when no node phase callback is set.
        engine.nodePhaseCallBack?.invoke(event)
    }
    
    override fun onReconnectReachThreshold() {
        // This listener only ever sets the flag to true.
        engine.mReconnectReachThresHold = true
    }

    // Packet call backs not used
    override fun onCTL(nodeInfo: NodeInfo, presentLightness:Int, presentTemp:Int, targetLightness:Int, targetTemp:Int, remainingTime:Int) { }
    override fun onHSL(nodeInfo: NodeInfo, hue:Int, saturation:Int, lightness:Int, remainingTime:Int) { }
    override fun onOnOff(nodeInfo: NodeInfo, status:Int) { }
    override fun onLightness(nodeInfo: NodeInfo, presentLightness:Int, targetLightness:Int, remainingTime:Int) { }
}
