// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.ble;

import java.util.UUID;

/** Bluetooth SIG UUIDs: Device Information service, its Firmware Revision String, the CCC descriptor. */
public class UUIDInfo {
    public static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_FW_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_CFG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
