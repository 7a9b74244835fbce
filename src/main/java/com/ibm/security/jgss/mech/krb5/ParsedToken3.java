package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The fields of a received RFC 4121 wrap token: its 16-byte header (token
 * id 05 04, flags, filler, the checksum length where EC stands, RRC and the
 * sequence number field) and its body.
 */
class ParsedToken3 {

    private final byte[] token;

    ParsedToken3(byte[] token) {
        this.token = token;
    }

    byte[] getFlags() {
        return new byte[]{token[2]};
    }

    boolean isPrivacy() {
        return (token[2] & Krb5Token.FLAG_TWO[0]) != 0;
    }

    int getChecksumLength() {
        return ((token[4] & 0xFF) << 8) | (token[5] & 0xFF);
    }

    /** The header as the checksum covered it: the checksum length zeroed. */
    byte[] getHeader() {
        byte[] header = Arrays.copyOf(token, 16);
        header[4] = 0;
        header[5] = 0;
        return header;
    }

    byte[] getSequenceNumber() {
        return Arrays.copyOfRange(token, 8, 16);
    }

    byte[] getBody() {
        return Arrays.copyOfRange(token, 16, token.length);
    }
}
