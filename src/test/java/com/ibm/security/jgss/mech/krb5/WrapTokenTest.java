/*
 * Tests that wrap tokens built from a sender's bytes can be read back by a receiver, both from a
 * byte array and from a stream. The sender encodes with sequence number 42 and the receiver checks
 * the mode, the sequence number and the MIC over DATA. Keys with etypes 16 and 23 are expected to
 * fail.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class WrapTokenTest {

    static final byte[] DATA = "per-message data".getBytes(StandardCharsets.US_ASCII);

    /**
     * Fills the key deterministically: byte i is 31*i + etype, truncated to a byte. For etype 17
     * that gives 17, 48, 79, and so on.
     */
    static EncryptionKey key(int etype, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (31 * i + etype);
        }
        return new EncryptionKey(bytes, etype, 1);
    }

    /**
     * The sequence number comes from the sender's token, not from the receiver's 0. Flipping the
     * lowest bit of the first byte must turn verification into BAD_MIC.
     */
    static void checkReceived(WrapToken received) throws GSSException {
        assertEquals(3, received.mode);
        assertEquals(42, received.getSequenceNumber());
        received.verify(DATA, 0, DATA.length);
        byte[] other = DATA.clone();
        other[0] ^= 1;
        assertEquals(GSSException.BAD_MIC,
                assertThrows(GSSException.class, () -> received.verify(other, 0, other.length)).getMajor());
    }

    @Test
    void aesTokensCarryTheSequenceNumberAndVerifyTheData() throws Exception {
        // Runs once with a 16-byte key of etype 17 and once with a 32-byte key of etype 18.
        for (EncryptionKey key : new EncryptionKey[]{key(17, 16), key(18, 32)}) {
            MessageProp prop = new MessageProp(0, false);
            byte[] token = WrapToken.createFromBytes(1, DATA, 0, DATA.length, prop, 42, true, key).encode();
            checkReceived((WrapToken) WrapToken.createFromBytes(2, token, 0, token.length, prop, 0, false, key).copy());
            checkReceived((WrapToken) WrapToken.createFromStream(2, new ByteArrayInputStream(token), prop, 0, false,
                    key).copy());
            // The same bytes, read with the boolean argument set to true, must make parsing fail.
            assertThrows(GSSException.class,
                    () -> WrapToken.createFromBytes(2, token, 0, token.length, prop, 0, true, key).copy());
        }
    }

    @Test
    void des3AndRc4StopAtTheirHiddenNames() {
        MessageProp prop = new MessageProp(0, true);
        assertThrows(GSSException.class,
                () -> WrapToken.createFromBytes(1, DATA, 0, DATA.length, prop, 1, true, key(16, 24)).encode());
        EncryptionKey rc4 = key(23, 16);
        assertThrows(GSSException.class,
                () -> WrapToken.createFromBytes(1, DATA, 0, DATA.length, prop, 1, true, rc4).encode());
        // The etype 23 key must also fail when it goes straight through the Krb5WrapToken2
        // constructor with settings for type 7.
        assertThrows(GSSException.class, () -> new Krb5WrapToken2(1, DATA, 0, DATA.length, prop, 1, false, rc4,
                Krb5TokenBase.settingsForType(7, rc4)).wrap());
    }
}
