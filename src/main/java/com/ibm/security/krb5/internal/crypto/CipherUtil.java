package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Runs a cipher that is ready over a whole input.
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    /**
     * The cipher's output for the data. The cipher was set up for the way
     * that encrypt names; a stream cipher such as RC4 is the same both ways.
     */
    public static byte[] process(Cipher cipher, byte[] data, boolean encrypt) throws GeneralSecurityException {
        return cipher.doFinal(data);
    }
}
