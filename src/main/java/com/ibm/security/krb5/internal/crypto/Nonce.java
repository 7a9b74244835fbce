package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for KDC requests.
 */
public final class Nonce {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Nonce() {
    }

    /** A random non-negative 31-bit value. */
    public static int value() {
        return RANDOM.nextInt() & 0x7FFFFFFF;
    }
}
