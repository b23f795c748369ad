// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

/** Light CTL Status: present and target lightness and temperature. */
public class CtlStatusMessage extends StatusMessage {
    private final int presentLightness, presentTemperature, targetLightness, targetTemperature;
    private final byte remainingTime;

    public CtlStatusMessage(int presentLightness, int presentTemperature, int targetLightness, int targetTemperature, byte remainingTime) {
        this.presentLightness = presentLightness;
        this.presentTemperature = presentTemperature;
        this.targetLightness = targetLightness;
        this.targetTemperature = targetTemperature;
        this.remainingTime = remainingTime;
    }

    public int getPresentLightness() { return presentLightness; }
    public int getPresentTemperature() { return presentTemperature; }
    public int getTargetLightness() { return targetLightness; }
    public int getTargetTemperature() { return targetTemperature; }
    public byte getRemainingTime() { return remainingTime; }
    public boolean isComplete() { return remainingTime == 0; }
}
