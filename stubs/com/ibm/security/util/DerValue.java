// Stand-in for the platform's com.ibm.security.util.DerValue: one DER element (tag and contents), written here.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;

/**
 * One DER element: a tag byte and its contents.
 */
public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;
    public static final byte TAG_APPLICATION = 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    private final byte tag;
    private final byte[] content;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** Builds a tag byte from its class bits, constructed form and number. */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** Returns a stream over the contents. */
    public DerInputStream getData() {
        return new DerInputStream(content);
    }

    /** Returns the whole element: tag, length and contents. */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | count);
            for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
                out.write(length >>> shift);
            }
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }
}
