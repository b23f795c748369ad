package com.evbenia.meshenginelib.telinkbase.model

/**
 * Process-wide mesh settings. ONLINE_STATUS_ENABLE says whether the logged-in network reports node
 * online status by itself; MeshServiceHelper sets it at each login, and without it node states are
 * polled.
 */
object AppSettings {
    var ONLINE_STATUS_ENABLE = false
}
