// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Mesh security functions. */
public class Encipher {
    /** AES-CMAC (RFC 4493) of data under a 16-byte key. */
    public static byte[] aesCmac(byte[] key, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] k1 = doubled(aes.doFinal(new byte[16]));
            byte[] k2 = doubled(k1);
            int blocks = Math.max(1, (data.length + 15) / 16);
            boolean whole = data.length > 0 && data.length % 16 == 0;
            byte[] x = new byte[16];
            for (int b = 0; b < blocks; b++) {
                int off = b * 16, len = Math.min(16, data.length - off);
                byte[] block = new byte[16];
                System.arraycopy(data, off, block, 0, len);
                if (b == blocks - 1) {
                    if (!whole) block[len] = (byte) 0x80;
                    byte[] k = whole ? k1 : k2;
                    for (int i = 0; i < 16; i++) block[i] ^= k[i];
                }
                for (int i = 0; i < 16; i++) x[i] ^= block[i];
                x = aes.doFinal(x);
            }
            return x;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The subkey step of RFC 4493: shift left by one bit, xor 0x87 when the top bit falls out. */
    private static byte[] doubled(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xff) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) out[15] ^= (byte) 0x87;
        return out;
    }
}
