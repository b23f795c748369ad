// Stand-in for the Telink OTA library, which no registry serves: it updates the simulated bulbs (see SimulatedBulb).
package com.telink.ota.fundation;

import java.util.UUID;

/** Where the device keeps its version, and the version of the image to install. */
public class VersionSetting {
    public UUID serviceUUID, characteristicUUID;
    public byte[] versionCode, mic;
    public int readInterval;
}
