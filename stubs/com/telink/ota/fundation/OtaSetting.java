// Stand-in for the Telink OTA library, which no registry serves: it updates the simulated bulbs (see SimulatedBulb).
package com.telink.ota.fundation;

import java.util.UUID;

/** Where and what to write in an update: the OTA service and characteristic, the image, its MIC. */
public class OtaSetting {
    public UUID serviceUUID, characteristicUUID;
    public byte[] firmwareData, mic;
    public int readInterval;
}
