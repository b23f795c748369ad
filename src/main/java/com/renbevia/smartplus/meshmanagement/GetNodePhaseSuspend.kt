package com.renbevia.smartplus.meshmanagement

import com.renbevia.smartplus.utils.LogUtil
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GetNodePhaseSuspend (
    private val finalValue: Ref.ObjectRef<Int?>,
    private val engine: TLMeshEngine,
    val nodeName: String
){
    suspend fun fetchPhase()  {
        // The callback is installed inside the suspend block, before the request at the bottom is
        // sent, so an immediate reply is not missed.
        finalValue.element = suspendCancellableCoroutine { continuation ->
            engine.nodePhaseCallBack = {
                var phase: Int?
                LogUtil.d(TLMeshEngine.TAG, "received onNodePhaseStatus in function of getNodePhase ---> ${it.nodeInfo.name} |||| $nodeName  ${it.status}  ${it.phase}")
                if (it.nodeInfo.name == nodeName) {
                    // A failed status gives no phase: null, as a timeout does.
                    phase = if (it.status == 0) it.phase else null
                    // Cleared at once, so a later phase report cannot resume this call again.
                    engine.nodePhaseCallBack = null
                    continuation.resume(phase)
                }
            }
            engine.sendPhaseGetToNode(nodeName)
        }
    }
}
