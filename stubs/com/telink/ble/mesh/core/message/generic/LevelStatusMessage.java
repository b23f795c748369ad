// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.generic;

import com.telink.ble.mesh.core.message.StatusMessage;

/** Generic Level Status: present and target level (-32768..32767). */
public class LevelStatusMessage extends StatusMessage {
    private final int presentLevel, targetLevel;
    private final boolean complete;

    public LevelStatusMessage(int presentLevel, int targetLevel, boolean complete) {
        this.presentLevel = presentLevel;
        this.targetLevel = targetLevel;
        this.complete = complete;
    }

    public int getPresentLevel() { return presentLevel; }
    public int getTargetLevel() { return targetLevel; }
    public boolean isComplete() { return complete; }
}
