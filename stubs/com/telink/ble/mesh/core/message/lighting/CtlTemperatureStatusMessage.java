// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

/** Light CTL Temperature Status. */
public class CtlTemperatureStatusMessage extends StatusMessage {
    private final int presentTemperature, targetTemperature;
    private final byte remainingTime;

    public CtlTemperatureStatusMessage(int presentTemperature, int targetTemperature, byte remainingTime) {
        this.presentTemperature = presentTemperature;
        this.targetTemperature = targetTemperature;
        this.remainingTime = remainingTime;
    }

    public int getPresentTemperature() { return presentTemperature; }
    public int getTargetTemperature() { return targetTemperature; }
    public byte getRemainingTime() { return remainingTime; }
    public boolean isComplete() { return remainingTime == 0; }
}
