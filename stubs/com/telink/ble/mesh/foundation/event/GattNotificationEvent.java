// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

import java.util.UUID;

/** A notification from a characteristic of the GATT-connected node. */
public class GattNotificationEvent extends Event<String> {
    private final UUID serviceUUID, characteristicUUID;
    private final byte[] data;

    public GattNotificationEvent(Object sender, String type, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        super(sender, type);
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.data = data;
    }

    public UUID getServiceUUID() { return serviceUUID; }
    public UUID getCharacteristicUUID() { return characteristicUUID; }
    public byte[] getData() { return data; }
}
