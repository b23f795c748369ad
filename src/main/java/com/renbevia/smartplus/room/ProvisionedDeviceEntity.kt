package com.renbevia.smartplus.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A device provisioned into this phone's mesh, by its mesh name. */
@Entity(tableName = "provisioned_devices")
class ProvisionedDeviceEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var deviceName: String = ""
}
