// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.parameter;

import com.telink.ble.mesh.entity.ConnectionFilter;

/** Open a GATT connection to one node. */
public class GattConnectionParameters extends Parameters {
    public final ConnectionFilter filter;

    public GattConnectionParameters(ConnectionFilter filter) { this.filter = filter; }
}
