package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.ByteBuffer;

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

    /** Reads a KerberosFlags BIT STRING. */
    protected KerberosFlags(DerInputStream in) throws IOException {
        byte[] bytes = in.getBitString();
        for (int bit = 0; bit < bits.length && bit / 8 < bytes.length; bit++) {
            bits[bit] = (bytes[bit / 8] & (0x80 >>> (bit % 8))) != 0;
        }
    }

    public boolean get(int bit) {
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    /** The DER BIT STRING of all 32 bits, as RFC 4120 asks. */
    public byte[] asn1Encode() {
        return new DerValue(DerValue.tag_BitString,
                ByteBuffer.allocate(5).put((byte) 0).putInt(toInt()).array()).toByteArray();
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
