/*
 * Builds and reads wrap tokens whose sealing algorithm is 2 or 5, and keeps track of which of
 * three modes the inherited mode field holds. In mode 1 the token holds payload bytes, and
 * encode() writes the header, the protected sequence number and the checksum through wrapToken. In
 * mode 2 the token holds received bytes, and copy() strips the outer framing with unwrapToken and
 * passes the rest to decodeToken. decodeToken then builds a mode 3 instance that holds the parsed
 * checksum as expectedChecksum and the parsed header as checkKey; getPayload and verify depend on
 * both. Each operation checks the mode first and throws a GSSException when the mode is wrong.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class EncryptedWrapToken extends WrapToken {
    /**
     * Payload bytes, filled only in mode 3 as a separate copy of the stored token.
     */
    private byte[] data;
    /**
     * After initialize this is either the caller's own array, when offset is 0 and length reaches
     * its end, or a copy of just the given range.
     */
    private byte[] tokenBytes;
    /**
     * Start of the token within tokenBytes; initialize resets it to 0 whenever it copies the
     * range.
     */
    private int offset;
    private int length;

    private Debug debug = new Debug();

    /**
     * The superclass checks the mode, key, props and params first; initialize then checks the byte
     * range and may trim it.
     */
    protected EncryptedWrapToken(int mode,
                                 byte[] token, int offset, int length,
                                 MessageProp msgProp,
                                 int sequenceNumber, boolean srcToDest,
                                 EncryptionKey encKey, Context2 params) throws GSSException {
        super(mode, msgProp, sequenceNumber, srcToDest, encKey, params);
        initialize(token, offset, length);
    }

    /**
     * Leaves tokenBytes, offset and length at their defaults (null, 0, 0), and encode and copy
     * both read those fields.
     */
    protected EncryptedWrapToken(int mode,
                                 MessageProp msgProp,
                                 int sequenceNumber, boolean srcToDest,
                                 EncryptionKey encKey, Context2 params) throws GSSException {
        super(mode, msgProp, sequenceNumber, srcToDest, encKey, params);
    }

    /**
     * Used by decodeToken to build the mode 3 result, which carries the checksum to expect and the
     * header that verify passes to MicCalculator as checkKey.
     */
    private EncryptedWrapToken(int mode,
                               byte[] token, int offset, int length,
                               MessageProp msgProp,
                               int sequenceNumber, boolean srcToDest,
                               EncryptionKey encKey,
                               byte[] expectedChecksum,
                               byte[] checkKey, Context2 params) throws GSSException {
        super(mode, msgProp, sequenceNumber, srcToDest, encKey, expectedChecksum,
              checkKey, params);
        initialize(token, offset, length);
    }

    /**
     * Checks the range and normalises storage, so that later code can read tokenBytes from
     * this.offset for this.length bytes.
     */
    private void initialize(byte[] token, int offset, int length) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[13]);
        }
        this.tokenBytes = token;
        this.offset = offset;
        this.length = length;

        // Copies when the range does not cover the whole array. Example: a 10-byte token with
        // offset 2 and length 8 passes the bound check (10 - 2 = 8) and is copied into an 8-byte
        // array. Offset 0 with length 10 keeps the caller's array, so any later change the caller
        // makes shows through.
        if (offset != 0 || token.length - offset != length) {
            // Rejects a range that runs past the end of the array, for example length 9 at offset
            // 2 of a 10-byte token.
            if (token.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                messages[12],
                                                new Integer[] {
                                                    new Integer(token.length),
                                                    new Integer(offset),
                                                    new Integer(length)});
            }
            byte[] tokenCopy = new byte[length];
            System.arraycopy(token, offset, tokenCopy, 0, length);
            tokenBytes = tokenCopy;
            this.offset = 0;
        }
        // In mode 3 the whole stored token is the payload; it is copied again so that getPayload
        // returns an array separate from tokenBytes.
        if (mode == 3) {
            data = new byte[this.length];
            System.arraycopy(tokenBytes, this.offset, data, 0, this.length);
        }
    }

    @Override
    byte[] getPayload() throws GSSException {
        // Only a mode 3 token has a payload; other modes fail with UNAVAILABLE.
        if (mode == 3) {
            return data;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[9],
                                            new Integer[] {
                                                new Integer(mode)});
        }
        return null;
    }

    @Override
    byte[] encode() throws GSSException {
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[0],
                                            new Integer[] {
                                                new Integer(mode)});
        }

        if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
            debug.out(Debug.OPTS_CAT_MARSHAL,
                      messages[4] + length
                      + messages[1]
                      + offset + messages[2]);
            debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The output is the header, then the encrypted sequence number, then the checksum. The
            // checksum must be computed first because encryptSeqNumber takes it as input.
            byte[] header = buildHeader();
            baos.write(header);
            int sealingAlgorithm = params.getSealingAlgorithm();
            // The checksum covers the header together with tokenBytes and uses the sealing
            // algorithm stored in params.
            MicCalculator calc = new MicCalculator(header,
                                                   tokenBytes, encryptionKey,
                                                   sealingAlgorithm, true);
            byte[] checksum = calc.computeChecksum();
            SequenceNumberProtector protector = new SequenceNumberProtector();
            byte[] encSequenceNumber =
                protector.encryptSeqNumber(sequenceNumber, srcToDest, checksum,
                                           encryptionKey);
            baos.write(encSequenceNumber);
            baos.write(checksum);

            // wrapToken adds the outer framing, which copy() later removes with unwrapToken.
            return wrapToken(baos.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[3],
                                            new String[] {
                                                e.toString()});
        }
        return null;
    } // encode

    @Override
    Krb5Token copy() throws GSSException {
        // Only a token built from received bytes (mode 2) can be decoded. The result is a new mode
        // 3 token, and this instance is left unchanged.
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[5],
                                            new Integer[] {
                                                new Integer(mode)});
        }
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                      messages[8] + length
                      + messages[6]
                      + offset + messages[7]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
        }

        byte[] decodedData = unwrapToken(tokenBytes, offset, length);

        return decodeToken(decodedData);
    }

    /**
     * Parses the fields and rejects sealing algorithms other than 2 and 5 with BAD_QOP. It then
     * recovers the sequence number using the checksum and returns a mode 3 token whose params come
     * from settingsForType for the parsed algorithm, not from this token's params. An array-bounds
     * error from a short token is reported as FAILURE through the generic catch.
     */
    protected Krb5Token decodeToken(byte[] data) throws GSSException {

        try {
            ParsedToken parsedToken = parseToken(data);
            int sealingAlgorithm = parsedToken.getSealingAlgorithm();

            if (sealingAlgorithm != 2
                && sealingAlgorithm != 5) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                                messages[11],
                                                new Integer[] {
                                                    new Integer(sealingAlgorithm)});

            }

            byte[] checksum = parsedToken.getChecksum();

            SequenceNumberProtector protector = new SequenceNumberProtector();
            // decryptSeqNumber is given the same direction flag and checksum that encryptSeqNumber
            // takes when a token is encoded.
            int seqNumber =
                protector.decryptSeqNumber(parsedToken.getEncryptedSequenceNumber(),
                                           srcToDest, checksum, encryptionKey);

            // The result reports privacy as off.
            MessageProp msgProp = new MessageProp(false);
            return new EncryptedWrapToken(3, data, 0, data.length,
                                          msgProp, seqNumber, srcToDest,
                                          encryptionKey, parsedToken.getChecksum(),
                                          parsedToken.getHeader(),
                                          settingsForType(sealingAlgorithm, encryptionKey));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[10],
                                            new String[] {
                                                e.toString()});
        }
        return null;
    } // decodeToken

    @Override
    void verify(byte[] data, int offset, int length) throws GSSException {
        // Recomputes the MIC over the given range, using the stored header (checkKey), and
        // compares it with the checksum parsed from the token; a mismatch raises BAD_MIC. This
        // works only in mode 3, where decodeToken supplies both values.
        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[15],
                                            new Integer[] {
                                                new Integer(mode)});
        }

        // Copies only the requested range, so MicCalculator sees exactly those bytes.
        byte[] dataCopy = new byte[length];
        System.arraycopy(data, offset, dataCopy, 0, length);

        MicCalculator calc = new MicCalculator(checkKey, dataCopy, encryptionKey,
                                               params.getSealingAlgorithm(), true);
        MicCalculator calculated = calc.calculate();

        if (!calculated.matches(expectedChecksum)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                            messages[14]);
        }
    }

    /** Removes the XOR masking from the message strings. */
    private static String[] decodeTokenMessages(String[] encoded) {
        // Each entry is rewritten in place in the array passed in and then interned; the
        // five-value key repeats along each string.
        int[] key = {57, 15, 51, 5, 76};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Message table used by the throw sites above, built once when the class loads.
     */
    private static final String[] messages = decodeTokenMessages(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});
}
