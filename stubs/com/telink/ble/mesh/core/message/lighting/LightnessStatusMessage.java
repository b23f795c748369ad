// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

/** Light Lightness Status. */
public class LightnessStatusMessage extends StatusMessage {
    private final int presentLightness, targetLightness;
    private final byte remainingTime;

    public LightnessStatusMessage(int presentLightness, int targetLightness, byte remainingTime) {
        this.presentLightness = presentLightness;
        this.targetLightness = targetLightness;
        this.remainingTime = remainingTime;
    }

    public int getPresentLightness() { return presentLightness; }
    public int getTargetLightness() { return targetLightness; }
    public byte getRemainingTime() { return remainingTime; }
    public boolean isComplete() { return remainingTime == 0; }
}
