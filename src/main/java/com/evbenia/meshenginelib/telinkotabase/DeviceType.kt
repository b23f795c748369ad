package com.evbenia.meshenginelib.telinkotabase

/** What an advertising device is: an unprovisioned mesh device, or a HomeKit device (paired or not). */
enum class DeviceType(val type: Int) {
    MESH_UNPROVISIONED(0),
    HK_UNPAIRED(1),
    HK_PAIRED(2)
}
