// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation;

import java.util.HashMap;
import java.util.Map;

/** The network MeshService works in: keys, IV index, sequence number. */
public class MeshConfiguration {
    public byte[] networkKey;
    /** App keys by index. */
    public Map<Integer, byte[]> appKeyMap = new HashMap<>();
    public int ivIndex;
    public int sequenceNumber;
    /** Device keys of the nodes by unicast address. */
    public Map<Integer, byte[]> deviceKeyMap = new HashMap<>();
}
