// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.parameter;

/** Connect to any node of the current network and keep the connection. */
public class AutoConnectParameters extends Parameters {
}
