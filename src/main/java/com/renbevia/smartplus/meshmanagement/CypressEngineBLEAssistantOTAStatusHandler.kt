package com.renbevia.smartplus.meshmanagement

import com.telink.ota.fundation.StatusCode

internal object CypressEngineBLEAssistantOTAStatusHandler :
    (MeshEngineBLEAssistant.BLEOTAStatus, Int, StatusCode) -> Unit {
    /**
     * The OTA status, progress percent and status code are all accepted and dropped.
     */
    override operator fun invoke(
        otaStatus: MeshEngineBLEAssistant.BLEOTAStatus,
        percent: Int,
        statusCode: StatusCode
    ) {
    }
}
