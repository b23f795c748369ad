// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.generic.GenericMessage;

/** Light Lightness Set (0..65535). */
public class LightnessSetMessage extends GenericMessage {
    public final int lightness;

    private LightnessSetMessage(int dst, int appKeyIndex, int lightness, int rspMax) {
        super(dst, appKeyIndex, rspMax);
        this.lightness = lightness;
    }

    public static LightnessSetMessage getSimple(int dst, int appKeyIndex, int lightness, boolean ack, int rspMax) {
        return new LightnessSetMessage(dst, appKeyIndex, lightness, rspMax);
    }
}
