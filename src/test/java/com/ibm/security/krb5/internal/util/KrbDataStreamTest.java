/*
 * Checks that KrbDataOutputStream and KrbDataInputStream agree on the byte layout, and that
 * readByteArray rejects bad length prefixes.
 */
package com.ibm.security.krb5.internal.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class KrbDataStreamTest {

    @Test
    void whatIsWrittenReadsBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KrbDataOutputStream out = new KrbDataOutputStream(bytes);
        out.writeShort(0x0504);
        out.writeInt(-2);
        // Only the low eight bits of 0x1FF are written, so read gives 0xFF.
        out.writeByte(0x1FF);
        out.writeString("alice@TEST.REALM");
        out.writeString("\u00e9");
        out.flush();

        KrbDataInputStream in = new KrbDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(0x0504, in.readShortValue());
        assertEquals(-2, in.readInt());
        assertEquals(0xFF, in.read());
        assertEquals("alice@TEST.REALM", in.readString());
        assertEquals("\u00e9", in.readString());
        // Getting -1 here shows that nothing beyond the written values reached the bytes.
        assertEquals(-1, in.read());
    }

    @Test
    void badByteArrayLengthsFail() {
        // Read as a signed four-byte length, FF FF FF FE is -2. In the second array, the length
        // 0,0,0,9 asks for more bytes than the two that follow.
        byte[] negative = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        assertThrows(IOException.class,
                () -> new KrbDataInputStream(new ByteArrayInputStream(negative)).readByteArray());
        byte[] overlong = {0, 0, 0, 9, 1, 2};
        assertThrows(IOException.class,
                () -> new KrbDataInputStream(new ByteArrayInputStream(overlong)).readByteArray());
    }
}
