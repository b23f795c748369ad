// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.generic.GenericMessage;

/** Light CTL Set: lightness, temperature (K) and delta UV. */
public class CtlSetMessage extends GenericMessage {
    public final int lightness, temperature, deltaUV;

    private CtlSetMessage(int dst, int appKeyIndex, int lightness, int temperature, int deltaUV, boolean ack, int rspMax) {
        super(dst, appKeyIndex, ack, rspMax);
        this.lightness = lightness;
        this.temperature = temperature;
        this.deltaUV = deltaUV;
    }

    public static CtlSetMessage getSimple(int dst, int appKeyIndex, int lightness, int temperature, int deltaUV, boolean ack, int rspMax) {
        return new CtlSetMessage(dst, appKeyIndex, lightness, temperature, deltaUV, ack, rspMax);
    }
}
