package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * The Checksum of RFC 4120: a checksum type and its bytes.
 */
public class Checksum {

    /** The checksum type that goes with the key's etype (RFC 3961's required checksum). */
    public static final int SAFECKSUMTYPE_DEFAULT = 0;

    /** The key usage of the KRB-SAFE checksum, the one use of keyed checksums here. */
    private static final int SAFE_USAGE = 15;

    private final int type;
    private final byte[] checksum;

    /** A checksum given as it is, such as the GSS authenticator checksum. */
    public Checksum(byte[] checksum, int type) {
        this.type = type;
        this.checksum = checksum.clone();
    }

    /** The keyed checksum of the data; SAFECKSUMTYPE_DEFAULT takes the key's own type. */
    public Checksum(int type, byte[] data, EncryptionKey key)
            throws KdcErrException, KrbApErrException, KrbCryptoException {
        EncryptionType etype = EncryptionType.getInstance(key.getEType());
        this.type = type == SAFECKSUMTYPE_DEFAULT ? etype.checksumType() : type;
        if (this.type != etype.checksumType()) {
            throw new KrbApErrException(50);
        }
        this.checksum = etype.keyedChecksum(data, key.getBytes(), SAFE_USAGE);
    }

    /** Reads the DER Checksum. */
    public Checksum(DerInputStream in) throws IOException, Asn1Exception {
        DerInputStream[] fields = KerberosDer.readFields(in, 2, 0, 1);
        type = fields[0].getInteger();
        checksum = fields[1].getOctetString();
    }

    /** True if this is the key's checksum of the data. */
    public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key)
            throws Asn1Exception, KdcErrException, KrbCryptoException {
        EncryptionType etype = EncryptionType.getInstance(key.getEType());
        return type == etype.checksumType()
                && MessageDigest.isEqual(checksum, etype.keyedChecksum(data, key.getBytes(), SAFE_USAGE));
    }

    /** The checksum bytes. */
    public byte[] getBytes() {
        return checksum.clone();
    }

    public byte[] asn1Encode() {
        return KerberosDer.writeFields(KerberosDer.integer(type), KerberosDer.octets(checksum));
    }
}
