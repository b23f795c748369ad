// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Asks a node for the key refresh phase of its network key. */
public class NodePhaseStatusGetMessage extends MeshMessage {
    public NodePhaseStatusGetMessage(int dst) { super(dst, -1, 1); }
}
