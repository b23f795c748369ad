// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

/** Status codes of configuration messages (Mesh Profile 4.3.5). */
public enum ConfigStatus {
    SUCCESS(0x00), INVALID_ADDRESS(0x01), INVALID_MODEL(0x02);

    public final int code;

    ConfigStatus(int code) { this.code = code; }
}
