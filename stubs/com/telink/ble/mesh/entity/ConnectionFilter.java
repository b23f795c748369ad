// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.entity;

/** Which node a GATT connection is for: type 0 filters by mesh address (target is an Integer). */
public class ConnectionFilter {
    public final int type;
    public final Object target;

    public ConnectionFilter(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
