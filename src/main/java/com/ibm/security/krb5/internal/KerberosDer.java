package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The shape most Kerberos ASN.1 types share (RFC 4120): a SEQUENCE whose
 * fields carry explicit context tags [0], [1], ...
 */
public final class KerberosDer {

    private KerberosDer() {
    }

    /**
     * Reads a SEQUENCE of fields tagged [0] to [count - 1], each at most
     * once; returns their contents by tag number, null where absent.
     * Asn1Exception 906 for any other tag, or a required field absent.
     */
    public static DerInputStream[] readFields(DerInputStream in, int count, int... required)
            throws IOException, Asn1Exception {
        DerInputStream[] fields = new DerInputStream[count];
        for (DerValue field : in.getSequence(count)) {
            int number = field.getTag() & 0x1F;
            if ((field.getTag() & 0xE0) != 0xA0 || number >= count || fields[number] != null) {
                throw new Asn1Exception(906);
            }
            fields[number] = field.getData();
        }
        for (int number : required) {
            if (fields[number] == null) {
                throw new Asn1Exception(906);
            }
        }
        return fields;
    }

    /** Writes a SEQUENCE of the encoded fields, each tagged by its index; null ones are left out. */
    public static byte[] writeFields(byte[]... fields) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                content.writeBytes(new DerValue(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) i), fields[i]).toByteArray());
            }
        }
        return new DerValue(DerValue.tag_Sequence, content.toByteArray()).toByteArray();
    }

    /** A SEQUENCE OF the encoded items. */
    public static byte[] sequenceOf(byte[]... items) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] item : items) {
            content.writeBytes(item);
        }
        return new DerValue(DerValue.tag_Sequence, content.toByteArray()).toByteArray();
    }

    public static byte[] integer(int value) {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(value);
        return out.toByteArray();
    }

    public static byte[] octets(byte[] value) {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(value);
        return out.toByteArray();
    }

    public static byte[] string(String value) {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(value);
        return out.toByteArray();
    }
}
