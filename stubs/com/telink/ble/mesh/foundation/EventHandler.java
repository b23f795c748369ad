// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation;

/** Receives every event MeshService produces. */
public interface EventHandler {
    void onEventHandle(Event<String> event);
}
