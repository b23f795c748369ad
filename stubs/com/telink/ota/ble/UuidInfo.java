// Stand-in for the Telink OTA library, which no registry serves: it updates the simulated bulbs (see SimulatedBulb).
package com.telink.ota.ble;

import java.util.UUID;

/** The OTA services and characteristics of unprovisioned mesh devices and of HomeKit devices. */
public class UuidInfo {
    public static final UUID OTA_SERVICE_UUID = UUID.nameUUIDFromBytes("mesh ota service".getBytes());
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.nameUUIDFromBytes("mesh ota data".getBytes());
    public static final UUID HOME_KIT_OTA_SERVICE = UUID.nameUUIDFromBytes("homekit ota service".getBytes());
    public static final UUID HOME_KIT_OTA_CHARACTERISTIC = UUID.nameUUIDFromBytes("homekit ota data".getBytes());
}
