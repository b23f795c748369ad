package com.renbevia.smartplus.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A device of the account in the cloud (a bulb, or a room whose id is its name) with its last
 * known state, so that cloud commands can be matched to mesh names and answered. [deleted] marks
 * a device removed here whose deletion the cloud did not take: it stays so the cloud sync does not
 * add it back, but lookups by name or id no longer find it.
 */
@Entity(tableName = "devices")
class DeviceEntity {
    @PrimaryKey
    var deviceId: String = ""
    var physicalId: String? = null
    var deviceTypeId: String? = null
    var deviceName: String? = null
    var deviceHue: Int = 0
    var deviceBrightness: Int = 0
    var deviceSaturation: Int = 0
    var deviceCct: Int = 0
    var deleted: Boolean = false
}
