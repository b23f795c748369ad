// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message;

/** A status as received: the element address that sent it and the status itself. */
public class NotificationMessage {
    private final int src;
    private final StatusMessage statusMessage;

    public NotificationMessage(int src, StatusMessage statusMessage) {
        this.src = src;
        this.statusMessage = statusMessage;
    }

    public int getSrc() { return src; }
    public StatusMessage getStatusMessage() { return statusMessage; }
}
