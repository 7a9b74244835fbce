package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RC4 wrap token: the 8-byte header and the token
 * id it names, the sequence number field, the checksum and the content.
 */
class ParsedWrapToken {

    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] checksum;
    private final byte[] payload;

    ParsedWrapToken(byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] payload) {
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.payload = payload;
    }

    /** 7 for a token whose content is encrypted, 9 for one in clear. */
    int getTokenId() {
        return header[3] & 0xFF;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getPayload() {
        return payload;
    }
}
