// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.StatusMessage;

/** A node's acknowledgement that it leaves the mesh. */
public class NodeResetStatusMessage extends StatusMessage {
}
