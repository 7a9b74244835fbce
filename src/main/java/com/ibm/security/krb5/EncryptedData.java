package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * The EncryptedData of RFC 4120: an etype, an optional key version number
 * and the cipher text.
 */
public class EncryptedData {

    private final int etype;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    /** Encrypts with the key, the initial cipher state ivec (null for none) and the key usage. */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException {
        etype = key.getEType();
        kvno = key.getKeyVersionNumber();
        cipher = EncryptionType.getInstance(etype).encrypt(plain, key.getBytes(), ivec, usage);
    }

    /** Reads the DER EncryptedData. */
    public EncryptedData(DerInputStream in) throws IOException, Asn1Exception {
        DerInputStream[] fields = KerberosDer.readFields(in, 3, 0, 2);
        etype = fields[0].getInteger();
        kvno = fields[1] == null ? null : fields[1].getInteger();
        cipher = fields[2].getOctetString();
    }

    /** Returns the plaintext; KrbApErrException 31 if the integrity check fails. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        EncryptionType type = EncryptionType.getInstance(etype);
        byte[] buffer = cipher.clone();
        type.decrypt(buffer, key.getBytes(), usage);
        return type.decryptedData(buffer);
    }

    public int getEType() {
        return etype;
    }

    /** The cipher text. */
    public byte[] getBytes() {
        return cipher.clone();
    }

    public byte[] asn1Encode() {
        return KerberosDer.writeFields(KerberosDer.integer(etype),
                kvno == null ? null : KerberosDer.integer(kvno), KerberosDer.octets(cipher));
    }

    /** des-cbc-crc, des-cbc-md4, des-cbc-md5 and des3-cbc-sha1-kd. */
    public static boolean isDesEncType(int etype) {
        return etype == 1 || etype == 2 || etype == 3 || etype == 16;
    }

    /** rc4-hmac and rc4-hmac-exp. */
    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23 || etype == 24;
    }
}
