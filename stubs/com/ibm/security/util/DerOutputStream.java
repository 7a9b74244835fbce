// Stand-in for the platform's com.ibm.security.util.DerOutputStream: a small DER writer, written here.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collects DER elements; toByteArray() gives them in the order written.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    private void putValue(byte tag, byte[] content) {
        writeBytes(new DerValue(tag, content).toByteArray());
    }

    /** Writes the bytes gathered in another stream as the contents of one element. */
    public void write(byte tag, DerOutputStream content) {
        putValue(tag, content.toByteArray());
    }

    public void putInteger(int value) {
        putValue(DerValue.tag_Integer, BigInteger.valueOf(value).toByteArray());
    }

    public void putGeneralString(String value) {
        putValue(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a GeneralizedTime of the form YYYYMMDDHHMMSSZ. */
    public void putGeneralizedTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        putValue(DerValue.tag_GeneralizedTime, format.format(time).getBytes(StandardCharsets.US_ASCII));
    }

    public void putOctetString(byte[] octets) {
        putValue(DerValue.tag_OctetString, octets);
    }

    public void putEnumerated(BigInteger value) {
        putValue(DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) {
        putValue(DerValue.tag_ObjectId, oid.encodeContent());
    }

    public void putSequence(DerValue[] values) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (DerValue value : values) {
            content.writeBytes(value.toByteArray());
        }
        putValue(DerValue.tag_Sequence, content.toByteArray());
    }
}
