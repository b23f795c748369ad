// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.access;

/** Which bearer a key bind may use. */
public enum BindingBearer { Flex }
