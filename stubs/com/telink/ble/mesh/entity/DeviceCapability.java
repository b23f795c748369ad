// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.entity;

/** What an unprovisioned device reports when provisioning starts: its element count. */
public class DeviceCapability {
    public final byte eleNum;

    public DeviceCapability(byte eleNum) { this.eleNum = eleNum; }
}
