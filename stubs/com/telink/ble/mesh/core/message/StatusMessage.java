// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message;

/** A status a node sends back; subclasses carry its values. */
public abstract class StatusMessage {
}
