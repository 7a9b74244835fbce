package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 (CFX) wrap tokens: the token's state (1 to
 * wrap, 2 to unwrap, 3 unwrapped), flags, sequence number, direction and
 * session key, the 8-byte header 05 04, flags, FF, 00 00, 00 00, and the
 * 12-byte checksum.
 */
abstract class KerberosToken extends Krb5Token {

    static final int MINOR_CODE = 0;

    protected int tokenType;
    protected byte[] tokenFlags = {0};
    protected MessageProp messageProp;
    protected int seqNumber;
    protected boolean initiator;
    protected EncryptionKey sessionKey;

    protected KerberosToken(int tokenType, byte[] flags, MessageProp messageProp, int seqNumber,
            boolean initiator, EncryptionKey sessionKey) {
        this.tokenType = tokenType;
        if (flags != null) {
            tokenFlags = flags;
        }
        this.messageProp = messageProp;
        this.seqNumber = seqNumber;
        this.initiator = initiator;
        this.sessionKey = sessionKey;
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    abstract byte[] getPayload() throws GSSException;

    @Override
    byte[] encode() throws GSSException {
        return wrap();
    }

    @Override
    Krb5Token copy() throws GSSException {
        return unwrap();
    }

    /** The header, with the sealed flag (02) when the message is private. */
    byte[] getHeader() {
        byte flags = (byte) (tokenFlags[0] | (messageProp.getPrivacy() ? FLAG_TWO[0] : 0));
        return new byte[]{0x05, 0x04, flags, (byte) 0xFF, 0, 0, 0, 0};
    }

    protected ParsedToken3 parseToken(byte[] token) throws GSSException {
        if (token == null || token.length < 16 || token[0] != 0x05 || token[1] != 0x04) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, MINOR_CODE, "Not an RFC 4121 wrap token");
        }
        return new ParsedToken3(token);
    }

    /** The RFC 4121 checksum of length bytes of the data from offset, then the header. */
    protected byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int keyUsage,
            EncryptionKey key) throws GSSException {
        return new ChecksumCalculator(header, Arrays.copyOfRange(data, offset, offset + length), key, true,
                keyUsage).calculate();
    }
}
