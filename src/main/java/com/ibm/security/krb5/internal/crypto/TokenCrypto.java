package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pieces of the RC4-HMAC GSS tokens of RFC 4757: HMAC with a given
 * Mac, its constants, and RC4.
 */
public final class TokenCrypto {

    /** The constant from which the signing key is derived: "signaturekey" and a NUL. */
    public static final byte[] SIGNING_CONSTANT = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private TokenCrypto() {
    }

    /** The HMAC of the data under the key, with the Mac's algorithm. */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /** A key usage or other number as RFC 4757 feeds it to HMAC: 4 bytes, little-endian. */
    public static byte[] constantBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /** RC4 under the key over length bytes of the data from offset; the same both ways. */
    public static byte[] crypt(byte[] key, byte[] data, int offset, int length, boolean encrypt)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data, offset, length);
    }
}
