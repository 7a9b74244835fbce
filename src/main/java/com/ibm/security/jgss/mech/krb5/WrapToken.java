/*
 * Holds the state and helpers shared by per-message wrap tokens, and chooses the concrete token
 * class. The factory methods turn the MessageProp QOP into a Context2 through settingsForType and
 * then dispatch on its sealing algorithm. Algorithms 2 and 5 go to EncryptedWrapToken, or
 * InputStreamToken for streams; algorithm 4 goes to MicToken, or InputStreamWrapToken. Subclasses
 * use buildHeader to write the token header and parseToken to split a received token into header,
 * encrypted sequence number and checksum. The constructors check the mode and the required inputs,
 * and mode 3 gates the getters for the parsed checksum, check key and checksum type.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken extends Krb5Token {
    /**
     * First two bytes of every header; parseToken rejects any token that does not start with them.
     */
    protected static final byte[] tokenId = {
        (byte) 0x01, (byte) 0x01};
    /**
     * Four bytes written after the algorithm bytes; parseToken skips them without checking their
     * values.
     */
    protected static final byte[] filler = {
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    protected int sequenceNumber;
    protected Context2 params;
    protected MessageProp msgProp;
    protected EncryptionKey encryptionKey;
    protected boolean srcToDest = true;
    /**
     * One of 1, 2 or 3, checked in the constructor; subclasses gate encode, copy and the mode 3
     * getters on it.
     */
    protected int mode;
    /**
     * Set only through the second constructor, together with checkKey; otherwise both stay null,
     * so the mode 3 getters can return null.
     */
    protected byte[] expectedChecksum = null;
    protected byte[] checkKey = null;

    /**
     * A null msgProp fails with BAD_QOP inside settingsForProp before any token is built. A QOP
     * that settingsForType accepts always maps to 2, 4 or 5, so the default branch only catches
     * unexpected values.
     */
    static WrapToken createFromBytes(int mode, byte[] token, int offset,
                                     int length, MessageProp msgProp,
                                     int sequenceNumber, boolean srcToDest,
                                     EncryptionKey encKey)
        throws GSSException {
        Context2 params = settingsForProp(msgProp, encKey);
        switch (params.getSealingAlgorithm()) {
        case 2:
        case 5:
            return new EncryptedWrapToken(mode, token, offset, length,
                                          msgProp, sequenceNumber, srcToDest,
                                          encKey, params);
        case 4:
            return new MicToken(mode, token, offset, length, msgProp,
                                     sequenceNumber, srcToDest, encKey, params);
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            messages[5],
                                            new Integer[] {
                                                new Integer(params.getSealingAlgorithm())});
        }
        return null;
    }

    /**
     * Uses the same QOP-to-algorithm choice as createFromBytes but returns the stream-reading
     * token classes.
     */
    static WrapToken createFromStream(int mode, InputStream inStream,
                                      MessageProp msgProp, int sequenceNumber,
                                      boolean srcToDest, EncryptionKey encKey)
        throws GSSException {

        Context2 params = settingsForProp(msgProp, encKey);
        switch (params.getSealingAlgorithm()) {
        case 2:
        case 5:
            return new InputStreamToken(mode, inStream, msgProp,
                                        sequenceNumber, srcToDest,
                                        encKey, params);
        case 4:
            return new InputStreamWrapToken(mode, inStream, msgProp,
                                            sequenceNumber, srcToDest,
                                            encKey, params);
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            messages[12],
                                            new Integer[] {
                                                new Integer(params.getSealingAlgorithm())});
        }
        return null;
    }

    /**
     * QOP 0 picks the algorithms from the key's encryption type: type 16 gives Context2(5, 8), an
     * RC4-HMAC type gives (4, 7), and any other type gives (2, 6). A non-zero QOP must be 2, 4 or
     * 5; it keeps its value as the first argument, paired with checksum type 6, 7 or 8
     * respectively. For example, QOP 4 yields Context2(4, 7). Any other QOP fails with BAD_QOP.
     */
    static Context2 settingsForType(int qop,
                                    EncryptionKey encKey) throws GSSException {

        Context2 context2 = null;

        if (qop == 0) {
            // No explicit QOP: derive the algorithms from the key's encryption type
            if (encKey == null) {
                // The key is needed only on this path; an explicit QOP ignores encKey.
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                messages[11]);
            }
            int encType = encKey.getEType();
            if (encType == 16) {
                context2 = new Context2(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(encType)) {
                context2 = new Context2(4, 7);
            } else {
                context2 = new Context2(2, 6);
            }
            // Logged on every call through settingsDebug, which all tokens share.
            settingsDebug.out(Debug.OPTS_CAT_MARSHAL,
                       messages[8]
                           + context2 + messages[10]
                           + encType);
            return context2;
        } else {
            int cksumType = 0;
            if (qop == 5) {
                cksumType = 8;
            } else if (qop == 2) {
                cksumType = 6;
            } else if (qop == 4) {
                cksumType = 7;
            } else {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                                messages[9],
                                                new Integer[] {
                                                    new Integer(qop)});
            }
            context2 = new Context2(qop, cksumType);
            settingsDebug.out(Debug.OPTS_CAT_MARSHAL,
                       messages[7]
                           + context2);
            return context2;
        }
    }

    /**
     * Requires a MessageProp and reads only its QOP.
     */
    private static Context2 settingsForProp(MessageProp msgProp,
                                            EncryptionKey encKey)
        throws GSSException {

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            messages[3]);
        }
        return settingsForType(msgProp.getQOP(), encKey);
    }

    /**
     * Checks run in the order mode, key, msgProp, params, so the first missing input decides which
     * error is reported; no fields are assigned until all checks pass.
     */
    protected WrapToken(int mode, MessageProp msgProp,
                        int sequenceNumber, boolean srcToDest, EncryptionKey encKey,
                        Context2 params) throws GSSException {

        if (mode == 1
            || mode == 2
            || mode == 3) {
            this.mode = mode;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[16],
                                            new Integer[] {
                                                new Integer(mode)});
        }
        if (encKey == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[14]);
        }
        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            messages[15]);
        }

        if (params == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            messages[13]);
        }

        this.msgProp = msgProp;
        this.params = params;
        this.sequenceNumber = sequenceNumber;
        this.srcToDest = srcToDest;
        this.encryptionKey = encKey;
    }

    /**
     * Used for parsed tokens: decodeToken passes the received checksum and header through here.
     */
    protected WrapToken(int mode, MessageProp msgProp,
                        int sequenceNumber, boolean srcToDest,
                        EncryptionKey encKey,
                        byte[] expectedChecksum, byte[]checkKey,
                        Context2 params) throws GSSException {
        this(mode, msgProp, sequenceNumber, srcToDest, encKey, params);
        this.expectedChecksum = expectedChecksum;
        this.checkKey = checkKey;
    }

    abstract void verify(byte[] token, int offset, int length) throws GSSException;

    /**
     * The header is tokenId, then params.toBytes(), then filler. parseToken reads the params part
     * as 2 bytes, so it expects an 8-byte header.
     */
    protected byte[] buildHeader() throws GSSException {
        byte[] gssHeader = params.toBytes();
        byte[] header = new byte[tokenId.length
                                 + gssHeader.length
                                 + filler.length];

        System.arraycopy(tokenId, 0, header, 0, tokenId.length);
        System.arraycopy(gssHeader, 0,
                         header, tokenId.length, gssHeader.length);
        System.arraycopy(filler, 0, header, tokenId.length + gssHeader.length,
                         filler.length);

        return header;
    }

    /**
     * Writes only the header; the caller appends the remaining fields.
     */
    protected void writeTo(ByteArrayOutputStream baos) throws GSSException {

        if (baos == null) {
            I18NException.throwIllegalArgumentException(messages[6]);
        }

        byte[] header = buildHeader();
        baos.write(header, 0, header.length);
    }

    /**
     * Expected layout: 2-byte tokenId, 2-byte sealing algorithm, 4 filler bytes, an 8-byte
     * encrypted sequence number, then a checksum of 20 bytes for algorithm 5 or 8 bytes otherwise.
     * The header copy is the first 8 bytes, covering tokenId, algorithm and filler. Example:
     * algorithm 5 needs at least 2 + 2 + 4 + 8 + 20 = 36 bytes, and algorithm 2 needs 24.
     */
    protected ParsedToken parseToken(byte[] inToken) throws Exception {
        int pos = 0;

        byte[] header = new byte[8];
        // No length check comes before these reads. A token shorter than 16 bytes makes arraycopy
        // throw, and decodeToken reports that as FAILURE.
        System.arraycopy(inToken, pos, header, 0, 8);

        byte[] tokenIdBytes = new byte[tokenId.length];
        System.arraycopy(inToken, pos, tokenIdBytes, 0, tokenId.length);

        if (!Arrays.equals(tokenIdBytes, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            messages[0]);
        }
        pos += tokenId.length;
        byte[] algorithmBytes = new byte[2];
        System.arraycopy(inToken, pos, algorithmBytes, 0, 2);
        pos += 2;
        int sealingAlgorithm = Context2.parseSealingAlgorithm(algorithmBytes);


        pos += filler.length;
        byte[] encSequenceNumber = new byte[8];
        System.arraycopy(inToken, pos, encSequenceNumber, 0, 8);
        pos += 8;
        int cksumLength = 8;
        if (sealingAlgorithm == 5) {
            cksumLength = 20;
        }

        // Only the checksum read is bounds-checked here; any bytes after the checksum are ignored.
        if (pos + cksumLength > inToken.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[1]);
        }
        byte[] checksum = new byte[cksumLength];
        System.arraycopy(inToken, pos, checksum, 0, cksumLength);
        pos += cksumLength;
        return new ParsedToken(sealingAlgorithm, header,
                               encSequenceNumber, checksum);
    }

    abstract byte[] getPayload() throws GSSException;

    /**
     * Available only in mode 3; otherwise fails with UNAVAILABLE.
     */
    byte[] getExpectedChecksum() throws GSSException {
        if (mode == 3) {
            return expectedChecksum;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[17],
                                            new Integer[] {
                                                new Integer(mode)});
        }
        return null;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    MessageProp getMessageProp() {
        return msgProp;
    }

    /**
     * Returns the header bytes that a parsed token keeps for MIC recomputation; only in mode 3.
     */
    byte[] getCheckKey() throws GSSException {
        if (mode == 3) {
            return checkKey;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[2],
                                            new Integer[] {
                                                new Integer(mode)});
        }
        return null;
    }

    /**
     * Reports the sealing algorithm from params as the checksum type; only in mode 3.
     */
    int getChecksumType() throws GSSException {
        if (mode == 3) {
            return params.getSealingAlgorithm();
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            messages[4],
                                            new Integer[] {
                                                new Integer(mode)});
        }
        return -1;
    }

    /** Removes the XOR masking from the message strings. */
    private static String[] decodeMessages(String[] encoded) {
        // Each entry is rewritten in place and interned; the five-value key repeats along each
        // string.
        int[] key = {94, 48, 23, 103, 61};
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
     * Static, so it is shared by every token for the logging in settingsForType.
     */
    private static Debug settingsDebug = new Debug();
    /**
     * Message table used by the throw sites above, built once when the class loads.
     */
    private static final String[] messages = decodeMessages(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

}
