package com.renbevia.smartplus.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/** The devices provisioned into this phone's mesh. */
@Dao
interface ProvisionedDeviceDao {
    @Query("SELECT * FROM provisioned_devices")
    fun getAllProvisionedDevices(): List<ProvisionedDeviceEntity>

    @Query("SELECT * FROM provisioned_devices WHERE deviceName = :deviceName")
    fun getDevicesFromName(deviceName: String): List<ProvisionedDeviceEntity>

    @Insert
    fun insertDevice(device: ProvisionedDeviceEntity)

    @Update
    fun updateProvisionedDevice(device: ProvisionedDeviceEntity)

    /** Empties the table (a reset of the local data at logout). */
    @Query("DELETE FROM provisioned_devices")
    fun deleteAllProvisionedDevices()
}
