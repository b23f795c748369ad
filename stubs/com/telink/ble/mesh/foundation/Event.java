// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation;

/** Something that happened, of a type listeners register for. */
public abstract class Event<T> {
    private final T type;

    public Event(Object sender, T type) {
        this.type = type;
    }

    public T getType() { return type; }
}
