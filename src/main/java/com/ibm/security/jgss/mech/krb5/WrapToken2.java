/*
 * Produces and checks Kerberos GSS wrap tokens, with the behaviour set by an integer mode given at
 * construction. In mode 1, encode writes a header followed by a keyed checksum over that header
 * and the token bytes. In mode 2, copy passes the held bytes to unwrap, which parses them,
 * recovers the sequence number with the session key and returns a new mode 3 instance. In mode 3,
 * feed checks caller data against the stored payload and finish returns the bytes kept at parse
 * time. Every mode-specific method throws a GSSException when called in the wrong mode.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends Token {
    /**
     * After parseToken, token starts at index 0 whether or not a copy was made, so tokenOffset
     * always ends up 0.
     */
    private byte[] token;
    private int tokenOffset;
    private int tokenLength;
    /**
     * Set only in mode 3 and returned by finish, so callers get bytes separate from token.
     */
    private byte[] dataCopy;

    protected WrapToken2(int mode, byte[] token, int offset, int length, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key2, byte[] flags) throws GSSException {
        super(mode, prop, seqNumber, confidential, key2, flags);
        this.parseToken(token, offset, length, flags);
    }

    /**
     * Leaves token unset, for subclasses that read their bytes later instead of taking an array
     * here.
     */
    protected WrapToken2(int mode, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key2, byte[] flags) throws GSSException {
        super(mode, prop, seqNumber, confidential, key2, flags);
    }

    /**
     * Used by unwrap to build the mode 3 result, passing the parsed confounder, payload and flags
     * up to Token.
     */
    private WrapToken2(int mode, byte[] token, int offset, int length, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key2, byte[] checksum, byte[] header, byte[] flags) throws GSSException {
        super(mode, prop, seqNumber, confidential, key2, checksum, header, flags);
        this.parseToken(token, offset, length, flags);
    }

    private void parseToken(byte[] token, int offset, int length, byte[] flags) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }
        this.token = token;
        this.tokenOffset = offset;
        this.tokenLength = length;
        // A copy is skipped only when the range covers the whole array; for example a 10-byte
        // array with offset 2 and length 8 is copied into a new 8-byte array at offset 0.
        if (offset != 0 || token.length - offset != length) {
            // For example, a 10-byte array with offset 4 leaves 6 bytes, so a length of 8 is
            // rejected here before arraycopy could fail.
            if (token.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[]{new Integer(token.length), new Integer(offset), new Integer(length)});
            }
            byte[] tokenCopy = new byte[length];
            System.arraycopy(token, offset, tokenCopy, 0, length);
            this.token = tokenCopy;
            this.tokenOffset = 0;
        }
        // A null flags argument keeps whatever flags the superclass constructor set.
        if (flags != null) {
            this.flags = flags;
        }
        // Mode 3 keeps its own copy, so later changes to the caller's array do not alter what
        // finish returns.
        if (this.mode == 3) {
            this.dataCopy = new byte[this.tokenLength];
            System.arraycopy(this.token, this.tokenOffset, this.dataCopy, 0, this.tokenLength);
        }
    }

    @Override
    byte[] encode() throws GSSException {
        if (this.mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[18], new Integer[]{new Integer(this.mode)});
        }
        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[17] + this.tokenLength + messages[16] + this.tokenOffset + messages[19]);
                debug.out(Debug.OPTS_CAT_MARSHAL, this.token);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] header = this.buildHeader();
            baos.write(header);
            // Key usage is 25 for confidential tokens and 23 otherwise; it is passed to checksum
            // with the header and token.
            int usage = this.confidential ? 25 : 23;
            byte[] buff = checksum(header, this.token, this.key2, usage, true);
            baos.write(buff);
            return baos.toByteArray();
        }
        catch (GSSException e) {
            throw e;
        }
        catch (Exception exc) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new String[]{exc.toString()});
            return null;
        }
    }

    @Override
    Krb5Token copy() throws GSSException {
        if (this.mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12], new Integer[]{new Integer(this.mode)});
        }
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, this.token);
        }
        return this.unwrap(this.token);
    }

    /**
     * Decodes the sequence number with the same key and confidentiality setting this token holds,
     * then builds the mode 3 token over the whole array, so parseToken makes no range copy.
     */
    protected Krb5Token unwrap(byte[] token) throws GSSException {
        try {
            ParsedToken2 parse = this.parseToken(token);
            int rSeqNumber = new SequenceNumberProtector().decodeSeqNumber(parse.getSequenceNumber(), this.confidential, this.key2);
            MessageProp prop = new MessageProp(false);
            return new WrapToken2(3, token, 0, token.length, prop, rSeqNumber, this.confidential, this.key2, parse.getConfounder(), parse.getPayload(), parse.getFlags());
        }
        catch (GSSException e) {
            throw e;
        }
        catch (Exception exc) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14], new String[]{exc.toString()});
            return null;
        }
    }

    @Override
    void feed(byte[] token, int offset, int length) throws GSSException {
        if (this.mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[8], new Integer[]{new Integer(this.mode)});
        }
        // Only the given slice of the caller's array is checksummed.
        byte[] data = new byte[length];
        System.arraycopy(token, offset, data, 0, length);
        // The usage values here are the reverse of those in encode: 23 when confidential and 25
        // otherwise.
        int usage = this.confidential ? 23 : 25;
        byte[] myChecksum = checksum(this.digest, data, this.key2, usage, true);
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7] + Thread.currentThread().getName() + messages[9]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, myChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6] + this.key2.getEType());
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[4] + usage);
        }
        // MessageDigest.isEqual compares the whole arrays, and any difference in length or content
        // raises BAD_MIC.
        if (!MessageDigest.isEqual(myChecksum, this.payload)) {
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2]);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, this.payload);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, myChecksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[10]);
        }
    }

    @Override
    byte[] finish() throws GSSException {
        // Only mode 3 has dataCopy set; other modes throw.
        if (this.mode == 3) {
            return this.dataCopy;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[11], new Integer[]{new Integer(this.mode)});
        return null;
    }

    private static final String[] messages;

    // Decodes the message table: each char is XORed with a five-value rolling key.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        int[] key = {44, 106, 103, 119, 53};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            for (int j = 0; j < charArray.length; j++) {
                charArray[j] = (char) (charArray[j] ^ key[j % 5]);
            }
            strings[n] = new String(charArray).intern();
        }
        messages = strings;
    }
}
