// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

/** A change of the mesh connection: login, disconnect, empty mesh. */
public class MeshEvent extends Event<String> {
    private final String desc;

    public MeshEvent(Object sender, String type, String desc) {
        super(sender, type);
        this.desc = desc;
    }

    public String getDesc() { return desc; }
}
