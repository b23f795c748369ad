// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.StatusMessage;

/** A node's key refresh phase, with a ConfigStatus code. */
public class NodePhaseStatusMessage extends StatusMessage {
    private final int status, phase;

    public NodePhaseStatusMessage(int status, int phase) {
        this.status = status;
        this.phase = phase;
    }

    public int getStatus() { return status; }
    public int getPhase() { return phase; }
}
