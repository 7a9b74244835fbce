package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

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
        this.keyValue = keyValue.clone();
        this.kvno = kvno;
    }

    /** Reads the DER EncryptionKey of RFC 4120. */
    public EncryptionKey(DerInputStream in) throws IOException, Asn1Exception {
        Integer type = null;
        byte[] value = null;
        for (DerValue field : in.getSequence(2)) {
            switch (field.getTag() & 0x1F) {
            case 0:
                type = field.getData().getInteger();
                break;
            case 1:
                value = field.getData().getOctetString();
                break;
            default:
                throw new Asn1Exception(906);
            }
        }
        if (type == null || value == null) {
            throw new Asn1Exception(906);
        }
        etype = type;
        keyValue = value;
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
        DerOutputStream type = new DerOutputStream();
        type.putInteger(etype);
        DerOutputStream value = new DerOutputStream();
        value.putOctetString(keyValue);
        DerOutputStream fields = new DerOutputStream();
        fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
        fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), value);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, fields);
        return out.toByteArray();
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
