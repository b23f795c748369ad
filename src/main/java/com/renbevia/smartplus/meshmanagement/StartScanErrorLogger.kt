package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import com.evbenia.meshenginelib.log.LogHelper

/**
 * Error handler for the mesh device scan; logs the reported state and info at INFO level.
 */
internal object StartScanErrorLogger : (MeshCommand, Pair<MeshState, String>) -> Unit {
    override fun invoke(meshCommand: MeshCommand, pair: Pair<MeshState, String>) {
        // Logs only; the state and message print in Pair's "(first, second)" form.
        LogHelper.i(TLMeshEngine.TAG, "scan error---->" + pair)
    }
}
