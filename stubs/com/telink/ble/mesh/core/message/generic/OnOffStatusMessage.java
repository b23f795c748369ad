// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.StatusMessage;

/** Generic OnOff Status: present and target state; complete when no transition is left. */
public class OnOffStatusMessage extends StatusMessage {
    private final byte presentOnOff, targetOnOff;
    private final boolean complete;

    public OnOffStatusMessage(byte presentOnOff, byte targetOnOff, boolean complete) {
        this.presentOnOff = presentOnOff;
        this.targetOnOff = targetOnOff;
        this.complete = complete;
    }

    public byte getPresentOnOff() { return presentOnOff; }
    public byte getTargetOnOff() { return targetOnOff; }
    public boolean isComplete() { return complete; }
}
