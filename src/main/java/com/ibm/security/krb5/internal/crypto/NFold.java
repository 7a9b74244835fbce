package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: stretches or shrinks a
 * byte string to a given length, each copy rotated 13 bits further, added
 * with one's-complement addition.
 */
public class NFold {

    private final byte[] in;

    public NFold(byte[] in) {
        this.in = in.clone();
    }

    public NFold(String in) {
        this(in.getBytes(StandardCharsets.UTF_8));
    }

    /** Returns the n-fold of the input to outBytes bytes. */
    public byte[] fold(int outBytes) {
        int inBytes = in.length;
        int inBits = inBytes * 8;
        int lcm = outBytes * inBytes / gcd(outBytes, inBytes);
        byte[] out = new byte[outBytes];
        int carry = 0;
        for (int i = lcm - 1; i >= 0; i--) {
            // the bit of the input that lands on the top of byte i, after the rotations
            int msbit = (inBits - 1 + (inBits + 13) * (i / inBytes) + (inBytes - i % inBytes) * 8) % inBits;
            int hi = in[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xFF;
            int lo = in[(inBytes - (msbit >>> 3)) % inBytes] & 0xFF;
            carry += (((hi << 8) | lo) >>> ((msbit & 7) + 1)) & 0xFF;
            carry += out[i % outBytes] & 0xFF;
            out[i % outBytes] = (byte) carry;
            carry >>>= 8;
        }
        for (int i = outBytes - 1; carry != 0 && i >= 0; i--) {
            carry += out[i] & 0xFF;
            out[i] = (byte) carry;
            carry >>>= 8;
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
