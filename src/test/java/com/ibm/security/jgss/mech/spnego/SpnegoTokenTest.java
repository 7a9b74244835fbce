/*
 * Round-trips SPNEGO init and target tokens through their DER encoding and checks that each field
 * comes back. A hand-written NegTokenInit must decode and re-encode to identical bytes. Context
 * flags read from a DER BIT STRING must encode back unchanged. Optional fields that are left out
 * decode as null. The useMSInterop system property changes where the target token's bytes land.
 * Malformed or invalid input is refused, and the SPNEGO mechanism OID field is checked to be null.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class SpnegoTokenTest {

    static final String KRB5 = "1.2.840.113554.1.2.2";
    static final String MS_KRB5 = "1.2.840.48018.1.2.2";

    // NegTokenInit of RFC 4178, written out by hand: mechTypes {KRB5},
    // reqFlags {mutualFlag, replayFlag}, mechToken 01 02.
    static final byte[] HAND_BUILT = {
        0x30, 0x1B,
        (byte) 0xA0, 0x0D, 0x30, 0x0B,
        0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02,
        (byte) 0xA1, 0x04, 0x03, 0x02, 0x05, 0x60,
        (byte) 0xA2, 0x04, 0x04, 0x02, 0x01, 0x02
    };

    /**
     * Parses the flags from a complete DER element with tag 0x03 and length 2, and not from bare
     * contents.
     */
    static ContextFlags mutualAndReplay() throws IOException {
        return new ContextFlags(new DerInputStream(new byte[]{0x03, 0x02, 0x05, 0x60}));
    }

    @Test
    void initTokenRoundTrips() throws Exception {
        ContextFlags flags = mutualAndReplay();
        byte[] bytes = new InitNegToken(new MechTypeList(new String[]{KRB5, MS_KRB5}),
                flags, new byte[]{7, 8}, new byte[]{9}).encode();
        InitNegToken back = new InitNegToken(new DerInputStream(bytes));
        assertArrayEquals(new Oid[]{new Oid(KRB5), new Oid(MS_KRB5)}, back.getMechTypes().getOids());
        assertArrayEquals(flags.encode(), back.getContextFlags().encode());
        assertArrayEquals(new byte[]{7, 8}, back.getMechToken());
        assertArrayEquals(new byte[]{9}, back.getMechListMIC());
        assertEquals("ContextFlags: mutual replay", back.getContextFlags().toString());

        // Only the mechToken is given, so every other optional field must be absent after
        // decoding.
        InitNegToken sparse = new InitNegToken(new DerInputStream(
                new InitNegToken(null, null, new byte[]{1}, null).encode()));
        assertNull(sparse.getMechTypes());
        assertNull(sparse.getContextFlags());
        assertNull(sparse.getMechListMIC());
    }

    @Test
    void handBuiltNegTokenInitDecodesAndEncodesToTheSameBytes() throws Exception {
        InitNegToken token = new InitNegToken(new DerInputStream(HAND_BUILT));
        assertEquals(new Oid(KRB5), token.getMechTypes().getOids()[0]);
        assertArrayEquals(new byte[]{1, 2}, token.getMechToken());
        // The encoder must reproduce these bytes exactly, which fixes both field order and length
        // forms.
        assertArrayEquals(HAND_BUILT, token.encode());
    }

    @Test
    void contextFlagsEncodeAsDerBitStrings() throws Exception {
        // Each case must survive a decode and encode unchanged, including the unused-bits byte.
        byte[][] cases = {{0x03, 0x01, 0x00}, {0x03, 0x02, 0x06, (byte) 0xC0}};
        for (byte[] der : cases) {
            assertArrayEquals(der, new ContextFlags(new DerInputStream(der)).encode());
        }
    }

    @Test
    void targTokenRoundTripsAndMicFollowsMsInterop() throws Exception {
        // Covers negResult values 0, 1 and 2, each with every optional field present.
        for (int state = 0; state <= 2; state++) {
            TargNegToken back = new TargNegToken(new DerInputStream(new TargNegToken(
                    state, new Oid(KRB5), new byte[]{5}, new byte[]{6}).encode()));
            assertEquals(state, back.getNegResult());
            assertEquals(new Oid(KRB5), back.getSupportedMech());
            assertArrayEquals(new byte[]{5}, back.getResponseToken());
            assertArrayEquals(new byte[]{6}, back.getMechListMIC());
        }
        byte[] bytes;
        // Bytes written with the property set must decode with no MIC while it stays set. Read
        // again after it is cleared, the same bytes give the response token {5} as the MIC.
        System.setProperty("com.ibm.security.jgss.useMSInterop", "true");
        try {
            bytes = new TargNegToken(1, null, new byte[]{5}, null).encode();
            assertNull(new TargNegToken(new DerInputStream(bytes)).getMechListMIC());
        } finally {
            // Cleared in finally so the property cannot leak into other tests when an assertion
            // fails.
            System.clearProperty("com.ibm.security.jgss.useMSInterop");
        }
        assertArrayEquals(new byte[]{5}, new TargNegToken(new DerInputStream(bytes)).getMechListMIC());
    }

    @Test
    void badInputIsRefused() {
        byte[] unknownTag = {0x30, 0x03, (byte) 0xA5, 0x01, 0x00};
        assertThrows(IOException.class, () -> new InitNegToken(new DerInputStream(unknownTag)));
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(unknownTag)));
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new Oid[0]));
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new String[]{"not.an.oid"}));
        // Cut to 10 bytes, the outer SEQUENCE declares 27 content bytes (0x1B) but only 8 remain,
        // so DerInputStream throws.
        assertThrows(IOException.class, () -> new InitNegToken(new DerInputStream(
                java.util.Arrays.copyOf(HAND_BUILT, 10))));
    }

    @Test
    void spnegoOidIsHidden() {
        assertNull(SPNEGOMechOID.MechOID);
    }
}
