// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.parameter;

/** Settings of one MeshService action. */
public class Parameters {
    private long scanTimeout = 10 * 1000;

    public long getScanTimeout() { return scanTimeout; }
    public void setScanTimeout(long scanTimeout) { this.scanTimeout = scanTimeout; }
}
