// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message;

/** A message sent into the mesh: destination, app key index, how many answers are awaited, retries. */
public class MeshMessage {
    protected int destinationAddress;
    protected int appKeyIndex;
    protected int responseMax;
    private int retryCnt = 2;

    protected MeshMessage(int destinationAddress, int appKeyIndex, int responseMax) {
        this.destinationAddress = destinationAddress;
        this.appKeyIndex = appKeyIndex;
        this.responseMax = responseMax;
    }

    public int getDestinationAddress() { return destinationAddress; }
    public int getAppKeyIndex() { return appKeyIndex; }
    public int getRetryCnt() { return retryCnt; }
    public void setRetryCnt(int retryCnt) { this.retryCnt = retryCnt; }
}
