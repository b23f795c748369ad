// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core.message.lighting;

import com.telink.ble.mesh.core.message.generic.GenericMessage;

/** Light CTL Set: lightness and temperature (K); the simulated bulbs keep no delta UV. */
public class CtlSetMessage extends GenericMessage {
    public final int lightness, temperature;

    private CtlSetMessage(int dst, int appKeyIndex, int lightness, int temperature, int rspMax) {
        super(dst, appKeyIndex, rspMax);
        this.lightness = lightness;
        this.temperature = temperature;
    }

    public static CtlSetMessage getSimple(int dst, int appKeyIndex, int lightness, int temperature, int deltaUV, boolean ack, int rspMax) {
        return new CtlSetMessage(dst, appKeyIndex, lightness, temperature, rspMax);
    }
}
