// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.StatusMessage;

/** The answer to a subscription change: a ConfigStatus code. */
public class ModelSubscriptionStatusMessage extends StatusMessage {
    private final int status;

    public ModelSubscriptionStatusMessage(int status) { this.status = status; }

    public int getStatus() { return status; }
}
