// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.generic.GenericMessage;

/** Light HSL Set: lightness, hue and saturation (each 0..65535). */
public class HslSetMessage extends GenericMessage {
    public final int lightness, hue, saturation;

    private HslSetMessage(int dst, int appKeyIndex, int lightness, int hue, int saturation, int rspMax) {
        super(dst, appKeyIndex, rspMax);
        this.lightness = lightness;
        this.hue = hue;
        this.saturation = saturation;
    }

    public static HslSetMessage getSimple(int dst, int appKeyIndex, int lightness, int hue, int saturation, boolean ack, int rspMax) {
        return new HslSetMessage(dst, appKeyIndex, lightness, hue, saturation, rspMax);
    }
}
