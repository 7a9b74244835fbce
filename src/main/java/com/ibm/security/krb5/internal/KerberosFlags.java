package com.ibm.security.krb5.internal;

/**
 * The 32 bits of a Kerberos flags BIT STRING (RFC 4120 KerberosFlags), by
 * bit number: bit 0 is the most significant.
 */
public class KerberosFlags {

    private final boolean[] bits = new boolean[32];

    protected KerberosFlags() {
    }

    protected KerberosFlags(boolean[] flags) {
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, bits.length));
    }

    public boolean get(int bit) {
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    /** The flags as a 32-bit value, bit 0 the highest. */
    public int toInt() {
        int value = 0;
        for (int bit = 0; bit < bits.length; bit++) {
            if (bits[bit]) {
                value |= 0x80000000 >>> bit;
            }
        }
        return value;
    }
}
