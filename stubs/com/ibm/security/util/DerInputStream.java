// Stand-in for the platform's com.ibm.security.util.DerInputStream: a small DER reader, written here.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads DER elements one after another from a byte array.
 */
public class DerInputStream {

    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        buf = data;
    }

    /** Returns the number of bytes not read yet. */
    public int available() {
        return buf.length - pos;
    }

    /** Reads the next element whatever its tag. */
    public DerValue getDerValue() throws IOException {
        return readValue();
    }

    /** Reads the next element: tag, length (short or long form) and contents. */
    DerValue readValue() throws IOException {
        if (buf.length - pos < 2) {
            throw new IOException("DER: truncated element");
        }
        byte tag = buf[pos++];
        int length = buf[pos++] & 0xFF;
        if (length > 0x7F) {
            int count = length & 0x7F;
            if (count == 0 || count > 3 || buf.length - pos < count) {
                throw new IOException("DER: bad length form");
            }
            length = 0;
            while (count-- > 0) {
                length = (length << 8) | (buf[pos++] & 0xFF);
            }
        }
        if (length > buf.length - pos) {
            throw new IOException("DER: length " + length + " runs past the data");
        }
        DerValue value = new DerValue(tag, Arrays.copyOfRange(buf, pos, pos + length));
        pos += length;
        return value;
    }

    /** Reads the next element's contents, which must carry the given tag. */
    byte[] readContent(byte expectedTag) throws IOException {
        DerValue value = readValue();
        if (value.getTag() != expectedTag) {
            throw new IOException("DER: expected tag " + expectedTag + ", found " + value.getTag());
        }
        return value.getData().buf;
    }

    /** Reads a SEQUENCE and returns its elements. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerInputStream items = new DerInputStream(readContent(DerValue.tag_Sequence));
        List<DerValue> values = new ArrayList<>(startLen);
        while (items.pos < items.buf.length) {
            values.add(items.readValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public int getInteger() throws IOException {
        byte[] content = readContent(DerValue.tag_Integer);
        if (content.length == 0 || content.length > 4) {
            throw new IOException("DER: INTEGER of " + content.length + " bytes");
        }
        return new BigInteger(content).intValue();
    }

    public String getGeneralString() throws IOException {
        return new String(readContent(DerValue.tag_GeneralString), StandardCharsets.UTF_8);
    }

    /** Reads a GeneralizedTime of the form YYYYMMDDHHMMSSZ. */
    public Date getGeneralizedTime() throws IOException {
        String text = new String(readContent(DerValue.tag_GeneralizedTime), StandardCharsets.US_ASCII);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IOException("DER: bad GeneralizedTime " + text);
        }
    }

    public byte[] getOctetString() throws IOException {
        return readContent(DerValue.tag_OctetString);
    }

    public BigInteger getEnumerated() throws IOException {
        byte[] content = readContent(DerValue.tag_Enumerated);
        if (content.length == 0) {
            throw new IOException("DER: empty ENUMERATED");
        }
        return new BigInteger(content);
    }

    /** Reads a BIT STRING and returns its bit bytes, without the unused-bits count. */
    public byte[] getBitString() throws IOException {
        byte[] content = readContent(DerValue.tag_BitString);
        if (content.length == 0) {
            throw new IOException("DER: empty BIT STRING");
        }
        return Arrays.copyOfRange(content, 1, content.length);
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(this);
    }
}
