/*
 * Fills a new array of the requested size with bytes from one SecureRandom shared by every call; a
 * size of 0 gives an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounder bytes put before the plaintext.
 */
public final class Confounder {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Confounder() {
    }

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
