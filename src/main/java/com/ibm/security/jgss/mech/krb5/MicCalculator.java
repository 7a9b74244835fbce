package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * The checksum of a 0x0101 per-message token: HMAC-SHA1 with the key over
 * the token header (when withHeader) and the data, 8 bytes of it for
 * sealing algorithm 2 and all 20 for sealing algorithm 5.
 */
class MicCalculator {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int sealingAlgorithm;
    private final boolean withHeader;
    private byte[] checksum;

    MicCalculator(byte[] header, byte[] data, EncryptionKey key, int sealingAlgorithm, boolean withHeader) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.sealingAlgorithm = sealingAlgorithm;
        this.withHeader = withHeader;
    }

    byte[] computeChecksum() throws GSSException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
            if (withHeader) {
                mac.update(header);
            }
            byte[] full = mac.doFinal(data);
            return sealingAlgorithm == 5 ? full : Arrays.copyOf(full, 8);
        } catch (GeneralSecurityException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /** Computes the checksum and keeps it for matches. */
    MicCalculator calculate() throws GSSException {
        checksum = computeChecksum();
        return this;
    }

    boolean matches(byte[] expected) {
        return checksum != null && expected != null && MessageDigest.isEqual(checksum, expected);
    }
}
