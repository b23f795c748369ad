// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation;

/** Receives the events of the types it registered for. */
public interface EventListener<T> {
    void performed(Event<T> event);
}
