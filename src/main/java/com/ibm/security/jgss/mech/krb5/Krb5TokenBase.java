package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RC4 wrap tokens (RFC 4757): mode, message properties,
 * sequence number, direction, key and settings; the 8-byte header is the
 * token id 02 01, the settings' two bytes (sealing algorithm 4, then 7 for
 * an encrypted content or 9 for one in clear) and the filler FF FF FF FF.
 */
abstract class Krb5TokenBase extends Krb5Token {

    private static final byte[] TOKEN_ID = {0x02, 0x01};
    private static final byte[] FILLER = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    protected int mode;
    protected MessageProp mProps;
    protected int sequenceNumber;
    protected boolean acceptor;
    protected Context2 settings;

    protected Krb5TokenBase(int mode, MessageProp mProps, int sequenceNumber, boolean acceptor,
            EncryptionKey key, Context2 settings) {
        this.mode = mode;
        this.mProps = mProps;
        this.sequenceNumber = sequenceNumber;
        this.acceptor = acceptor;
        this.key = key;
        this.settings = settings;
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

    /** The settings of a token id: sealing algorithm 4 with the id as the checksum type. */
    static Context2 settingsForType(int tokenId, EncryptionKey key) {
        return new Context2(4, tokenId);
    }

    protected byte[] buildHeader() {
        byte[] header = new byte[8];
        System.arraycopy(TOKEN_ID, 0, header, 0, 2);
        System.arraycopy(settingsForType(mProps.getPrivacy() ? 7 : 9, key).toBytes(), 0, header, 2, 2);
        System.arraycopy(FILLER, 0, header, 4, 4);
        return header;
    }

    /** Splits a token: header (8), sequence number field (8), checksum (8), content. */
    protected ParsedWrapToken parseToken(byte[] token) throws GSSException {
        if (token.length < 24 || token[0] != TOKEN_ID[0] || token[1] != TOKEN_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not an RC4 wrap token");
        }
        return new ParsedWrapToken(Arrays.copyOfRange(token, 0, 8), Arrays.copyOfRange(token, 8, 16),
                Arrays.copyOfRange(token, 16, 24), Arrays.copyOfRange(token, 24, token.length));
    }
}
