package com.renbevia.smartplus.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * The cloud devices kept locally. Java, because callers read the list both as {@code devices} and
 * as {@code getDevices()}. The "Group" updates take any device id: a room's id is its name.
 */
@Dao
public interface DeviceDao {
    @Query("SELECT * FROM devices")
    List<DeviceEntity> getDevices();

    /** The device with this cloud id, unless flagged as deleted. */
    @Query("SELECT * FROM devices WHERE deviceId = :deviceId AND deleted = 0")
    List<DeviceEntity> getDeviceInfo(String deviceId);

    /** The devices with this mesh name, for their cloud ids, unless flagged as deleted. */
    @Query("SELECT * FROM devices WHERE deviceName = :deviceName AND deleted = 0")
    List<DeviceEntity> getDevicesWithId(String deviceName);

    /** Adds the device, or replaces the row of its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDevice(DeviceEntity device);

    /** Removes the row of the device's id. */
    @Delete
    void deleteDevice(DeviceEntity device);

    /** Flags the row of the device's id as deleted (the cloud kept the device). */
    default void flaggedAsDeleted(DeviceEntity device) {
        flagAsDeleted(device.getDeviceId());
    }

    @Query("UPDATE devices SET deleted = 1 WHERE deviceId = :deviceId")
    void flagAsDeleted(String deviceId);

    @Query("UPDATE devices SET deviceBrightness = :brightness WHERE deviceId = :deviceId")
    void updateGroupBrigtness(String deviceId, int brightness);

    @Query("UPDATE devices SET deviceCct = :temperature WHERE deviceId = :deviceId")
    void updateGroupTemperature(String deviceId, int temperature);

    @Query("UPDATE devices SET deviceName = :name WHERE deviceId = :deviceId")
    void updateGroupName(String deviceId, String name);
}
