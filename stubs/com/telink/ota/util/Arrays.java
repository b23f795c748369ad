// Stand-in for the Telink OTA library, which no registry serves: it updates the simulated bulbs (see SimulatedBulb).
package com.telink.ota.util;

/** Byte array helpers. */
public class Arrays {
    /** Upper-case hex of each byte, with the separator between bytes. */
    public static String bytesToHexString(byte[] array, String separator) {
        return com.telink.ble.mesh.util.Arrays.bytesToHexString(array, separator);
    }

    /** A copy in reverse order. */
    public static byte[] reverse(byte[] array) {
        byte[] out = new byte[array.length];
        for (int i = 0; i < array.length; i++) out[i] = array[array.length - 1 - i];
        return out;
    }
}
