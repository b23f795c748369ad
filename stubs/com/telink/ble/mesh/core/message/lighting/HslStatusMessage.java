// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.StatusMessage;

/** Light HSL Status. */
public class HslStatusMessage extends StatusMessage {
    private final int lightness, hue, saturation;
    private final byte remainingTime;

    public HslStatusMessage(int lightness, int hue, int saturation, byte remainingTime) {
        this.lightness = lightness;
        this.hue = hue;
        this.saturation = saturation;
        this.remainingTime = remainingTime;
    }

    public int getLightness() { return lightness; }
    public int getHue() { return hue; }
    public int getSaturation() { return saturation; }
    public byte getRemainingTime() { return remainingTime; }
}
