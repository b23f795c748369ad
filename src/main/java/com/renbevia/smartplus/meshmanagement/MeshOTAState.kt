/*
 * OTA states; values differ from declaration order: connected 0, disconnected 1.
 */
package com.renbevia.smartplus.meshmanagement

enum class MeshOTAState(val value:Int) {
    OTA_UPGRADE_STATUS_IN_PROGRESS(2),
    OTA_UPGRADE_STATUS_COMPLETED(3),
    OTA_UPGRADE_STATUS_CONNECTED(0),
    OTA_UPGRADE_STATUS_DISCONNECTED(1);
}
