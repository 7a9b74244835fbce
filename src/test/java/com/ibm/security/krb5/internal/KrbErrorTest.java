/*
 * Builds KRB-ERROR messages byte by byte with a small DER writer. It checks that KRBError decodes
 * the error code, the reported etype, and per-etype salts and parameters from the e-data. It also
 * checks that KRBError re-encodes to the same bytes and refuses a wrong outer tag or cut-off
 * input. Last, it checks KrbException's message table, equality, and attached errors.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

public class KrbErrorTest {

    /** One DER element written out by hand: tag, length (short form, or 0x81 and one byte), contents. */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths up to 127 take one byte; from 128 to 255 the long form is 0x81 plus one byte, so
        // 200 content bytes give 81 C8.
        if (content.size() > 127) {
            out.write(0x81);
        }
        out.write(content.size());
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    static byte[] text(int tag, String s) {
        return tlv(tag, s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * One content byte, so only values 0 to 127 encode as the intended positive INTEGER; every
     * value used here fits.
     */
    static byte[] integer(int value) {
        return tlv(0x02, new byte[]{(byte) value});
    }

    /** A KRB-ERROR of RFC 4120 (code 25) whose e-data is METHOD-DATA with the given PA-DATA. */
    public static byte[] krbError(byte[]... paData) {
        // Context tags A0, A1, A4, A5, A6, A9, AA and AC give pvno, msg-type, stime, susec,
        // error-code, realm, sname and e-data in RFC 4120 order, leaving out the optional fields
        // between them. e-data is an OCTET STRING that wraps the METHOD-DATA sequence.
        return tlv(0x7E, tlv(0x30,
                tlv(0xA0, integer(5)),
                tlv(0xA1, integer(30)),
                tlv(0xA4, text(0x18, "20261216120000Z")),
                tlv(0xA5, integer(0)),
                tlv(0xA6, integer(25)),
                tlv(0xA9, text(0x1B, "TEST.REALM")),
                tlv(0xAA, tlv(0x30, tlv(0xA0, integer(2)),
                        tlv(0xA1, tlv(0x30, text(0x1B, "krbtgt"), text(0x1B, "TEST.REALM"))))),
                tlv(0xAC, tlv(0x04, tlv(0x30, paData)))));
    }

    static byte[] paData(int type, byte[] value) {
        // padata-type goes at [1] and padata-value at [2], the value wrapped in an OCTET STRING.
        return tlv(0x30, tlv(0xA1, integer(type)), tlv(0xA2, tlv(0x04, value)));
    }

    @Test
    void handBuiltKrbErrorGivesCodeETypeAndSalt() throws Exception {
        // Two entries: etype 18 with a salt at [1], and etype 17 with only s2kparams at [2], so
        // the lookup for 17 gives a null salt but the parameters come through.
        byte[] etypeInfo2 = tlv(0x30,
                tlv(0x30, tlv(0xA0, integer(18)), tlv(0xA1, text(0x1B, "TEST.REALMalice"))),
                tlv(0x30, tlv(0xA0, integer(17)), tlv(0xA2, tlv(0x04, new byte[]{0, 0, 16, 0}))));
        byte[] bytes = krbError(paData(2, new byte[0]), paData(19, etypeInfo2));
        KRBError error = new KRBError(bytes);

        assertEquals(25, error.getErrorCode());
        // The empty type-2 entry comes before the etype info and does not hide it; etype 23, which
        // has no entry, gets a null salt.
        assertEquals(18, error.getEType());
        assertEquals("TEST.REALMalice", PAData.getSaltAndParams(18, error.getPA()).salt);
        PAData.SaltAndParams aes128 = PAData.getSaltAndParams(17, error.getPA());
        assertNull(aes128.salt);
        assertArrayEquals(new byte[]{0, 0, 16, 0}, aes128.params);
        assertNull(PAData.getSaltAndParams(23, error.getPA()).salt);
        // Re-encoding must reproduce the hand-built bytes exactly, and two decodings of them must
        // be equal.
        assertArrayEquals(bytes, error.asn1Encode());
        assertEquals(error, new KRBError(bytes));
    }

    @Test
    void etypeInfoAndPwSaltAreFallbacks() throws Exception {
        // Etype 23 finds S1 in the ETYPE-INFO entry; 18 has no entry there and falls back to S2
        // from the type-3 entry; a null list gives a null salt, and an error with no PA-DATA
        // reports etype 0.
        byte[] etypeInfo = tlv(0x30, tlv(0x30, tlv(0xA0, integer(23)), tlv(0xA1, tlv(0x04, "S1".getBytes()))));
        PAData[] pa = new KRBError(krbError(paData(11, etypeInfo), paData(3, "S2".getBytes()))).getPA();
        assertEquals("S1", PAData.getSaltAndParams(23, pa).salt);
        assertEquals("S2", PAData.getSaltAndParams(18, pa).salt);
        assertNull(PAData.getSaltAndParams(18, null).salt);
        assertEquals(0, new KRBError(krbError()).getEType());
    }

    @Test
    void malformedKrbErrorIsRefused() {
        byte[] bytes = krbError();
        // 0x7D is a different application tag, refused with KrbException; a copy cut at 20 bytes
        // ends inside the encoding and fails with IOException.
        bytes[0] = 0x7D;
        assertThrows(KrbException.class, () -> new KRBError(bytes));
        assertThrows(java.io.IOException.class,
                () -> new KRBError(java.util.Arrays.copyOf(krbError(), 20)));
    }

    @Test
    void exceptionsCarryCodeMessageAndError() throws Exception {
        assertEquals("Additional pre-authentication required", KrbException.errorMessage(25));
        KrbException failed = new KrbException(24);
        assertEquals(24, failed.returnCode());
        assertEquals("Pre-authentication information was invalid", failed.getMessage());
        assertEquals(failed, new KrbException(24));
        assertEquals(failed.hashCode(), new KrbException(24).hashCode());
        assertNotEquals(failed, new KrbException(25));
        // Codes with no table entry, such as 30, give a null message.
        assertNull(KrbException.errorMessage(30));
        assertEquals("Response too big for UDP; retry with TCP", KrbException.errorMessage(52));
        assertEquals("Generic error (description in e-text)", KrbException.errorMessage(60));

        KRBError error = new KRBError(krbError());
        KrbException withError = new KrbException(25, error);
        assertSame(error, withError.getError());
        // Exceptions with attached errors are equal when the errors' contents match, even if the
        // objects differ; one with no error is not equal to one with.
        assertEquals(withError, new KrbException(25, new KRBError(krbError())));
        assertNotEquals(withError, new KrbException(25));
        assertEquals(41, new KrbApErrException(41).returnCode());
        assertEquals("Message stream modified", new KrbApErrException(41).getMessage());
    }
}
