// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.MeshMessage;

/** A set message of the generic and lighting models: transition time, delay, and whether an answer is asked for. */
public class GenericMessage extends MeshMessage {
    public final boolean ack;
    private byte transitionTime, delay;
    private boolean complete;

    protected GenericMessage(int dst, int appKeyIndex, boolean ack, int responseMax) {
        super(dst, appKeyIndex, responseMax);
        this.ack = ack;
    }

    public void setTransitionTime(byte transitionTime) { this.transitionTime = transitionTime; }
    public byte getTransitionTime() { return transitionTime; }
    public void setDelay(byte delay) { this.delay = delay; }
    public boolean isComplete() { return complete; }
    public void setComplete(boolean complete) { this.complete = complete; }
}
