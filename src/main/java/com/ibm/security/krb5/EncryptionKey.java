package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key: its encryption type, its bytes and, where known, its
 * version number.
 */
public class EncryptionKey implements Cloneable {

    private final int etype;
    private byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(int etype, byte[] keyValue) {
        this(keyValue, etype, null);
    }

    public EncryptionKey(byte[] keyValue, int etype, Integer kvno) {
        this.etype = etype;
        this.keyValue = keyValue == null ? new byte[0] : keyValue.clone(); // a cache's config entry has none
        this.kvno = kvno;
    }

    /** Reads the DER EncryptionKey of RFC 4120. */
    public EncryptionKey(DerInputStream in) throws IOException, Asn1Exception {
        DerInputStream[] fields = KerberosDer.readFields(in, 2, 0, 1);
        etype = fields[0].getInteger();
        keyValue = fields[1].getOctetString();
        kvno = null;
    }

    /**
     * Makes the key of an etype from a password and salt; params are the
     * string-to-key parameters that the KDC sent, or null.
     */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] params)
            throws KrbException {
        byte[] key = etype == 16
                ? Des3EType.stringToKey(new String(password), salt)
                : EncryptionType.getInstance(etype).stringToKey(password, salt, params);
        return new EncryptionKey(key, etype, null);
    }

    /** The first of the keys with the etype, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        for (EncryptionKey key : keys) {
            if (key != null && key.etype == etype) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return etype;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    public byte[] asn1Encode() {
        return KerberosDer.writeFields(KerberosDer.integer(etype), KerberosDer.octets(keyValue));
    }

    @Override
    public Object clone() {
        return new EncryptionKey(keyValue, etype, kvno);
    }

    /** Overwrites the key bytes with zeros. */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EncryptionKey && etype == ((EncryptionKey) other).etype
                && Arrays.equals(keyValue, ((EncryptionKey) other).keyValue);
    }

    @Override
    public int hashCode() {
        return 31 * etype + Arrays.hashCode(keyValue);
    }
}
