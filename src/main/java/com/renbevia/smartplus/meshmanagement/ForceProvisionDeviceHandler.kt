package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.apihelper.MeshDeviceHelper
import com.evbenia.meshenginelib.apihelper.MeshKickOutHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.UUID

/**
 * Result handler for a force provision.
 * If the device already exists in the mesh, the first node with a matching UUID is kicked out
 *  and the force provision is started again; any other result is reported as a failed provision.
 */

internal class ForceProvisionDeviceHandler (private val engine : TLMeshEngine, private val deviceName: String, private val uuid: UUID, private val roomName : String,
                                   private val onCompletion: ((MeshCommand, Int) -> Unit)?) : ((MeshCommand, Pair<MeshState,String>) -> Unit) {
    override fun invoke(meshCommand: MeshCommand, pair: Pair<MeshState, String>) {
        // The message must match this exact text after trimming. Any other text, or a null
        // message, is treated as a failed provision.
        when (pair.second?.trim()) {
            "The device exists in the mesh" -> {
                FileWrite.instance.save("Device existed ->$deviceName uuid -> $uuid to Room[$roomName]", FileWrite.Level.ERROR)
                val nodeInfo: NodeInfo? = MeshDeviceHelper.allDevice.firstOrNull {
                    // Each node's stored UUID bytes are turned into a name-based UUID before
                    // comparing, so `uuid` only matches if it was built the same way.
                    UUID.nameUUIDFromBytes(it.deviceUUID).toString() == uuid.toString()
                }
                nodeInfo?.let {
                    MeshKickOutHelper.kickOut(it) {
                        // The retry starts from the kick-out callback, so it runs only after the
                        // existing node has been removed.
                        engine.forceProvisionDevice(roomName,uuid,deviceName,onCompletion)
                    }
                }
            }
            else -> {
                LogHelper.e(TLMeshEngine.TAG,"error came from the forceProvisionDevice that the pair is $pair")
                engine.onProvisionResult(onCompletion, meshCommand, MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED)
            }
        }
    }
}
