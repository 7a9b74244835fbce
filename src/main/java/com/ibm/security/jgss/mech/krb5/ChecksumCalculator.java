package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 4121 token for an AES key: HMAC-SHA1-96 with the
 * key usage's checksum key over the data and then the token header, 12
 * bytes. It is the same with or without confidentiality.
 */
class ChecksumCalculator {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int keyUsage;

    ChecksumCalculator(byte[] header, byte[] data, EncryptionKey key, boolean confidentiality, int keyUsage) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.keyUsage = keyUsage;
    }

    byte[] calculate() throws GSSException {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        input.writeBytes(data);
        input.writeBytes(header);
        try {
            return EncryptionType.getInstance(key.getEType()).keyedChecksum(input.toByteArray(), key.getBytes(),
                    keyUsage);
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, e.returnCode(), e.getMessage());
        }
    }
}
