// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.event;

import com.telink.ble.mesh.foundation.Event;

/** The network's sequence number or IV index moved on. */
public class NetworkInfoUpdateEvent extends Event<String> {
    private final int sequenceNumber, ivIndex;

    public NetworkInfoUpdateEvent(Object sender, String type, int sequenceNumber, int ivIndex) {
        super(sender, type);
        this.sequenceNumber = sequenceNumber;
        this.ivIndex = ivIndex;
    }

    public int getSequenceNumber() { return sequenceNumber; }
    public int getIvIndex() { return ivIndex; }
}
