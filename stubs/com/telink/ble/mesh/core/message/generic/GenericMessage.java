// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.MeshMessage;

/** A set message of the generic and lighting models, with its transition time and delay. */
public class GenericMessage extends MeshMessage {
    private byte transitionTime, delay;
    private boolean complete;

    protected GenericMessage(int dst, int appKeyIndex, int responseMax) {
        super(dst, appKeyIndex, responseMax);
    }

    public void setTransitionTime(byte transitionTime) { this.transitionTime = transitionTime; }
    public void setDelay(byte delay) { this.delay = delay; }
    public boolean isComplete() { return complete; }
    public void setComplete(boolean complete) { this.complete = complete; }
}
