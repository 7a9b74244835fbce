package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the DES odd parity bits of key bytes.
 */
public final class DesParity {

    private DesParity() {
    }

    /** Gives each of the eight bytes from offset odd parity in its low bit. */
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
