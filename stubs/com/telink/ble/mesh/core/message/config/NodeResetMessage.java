// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.config;

import com.telink.ble.mesh.core.message.MeshMessage;

/** Tells a node to leave the mesh and forget its keys. */
public class NodeResetMessage extends MeshMessage {
    public NodeResetMessage(int dst) { super(dst, -1, 1); }
}
