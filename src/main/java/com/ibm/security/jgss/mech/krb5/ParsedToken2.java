package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received 0x0404 token, as Krb5WrapToken reads them: the
 * sequence number field, the flags, the checksum (getDigest) and the
 * 16-byte header that the checksum covers with the data (getPayload).
 */
class ParsedToken2 {

    private final int etype;
    private final byte[] header;
    private final byte[] sequenceNumber;
    private final byte[] digest;
    private final byte[] flags;

    ParsedToken2(int etype, byte[] header, byte[] sequenceNumber, byte[] digest, byte[] flags) {
        this.etype = etype;
        this.header = header;
        this.sequenceNumber = sequenceNumber;
        this.digest = digest;
        this.flags = flags;
    }

    byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    byte[] getFlags() {
        return flags;
    }

    byte[] getDigest() {
        return digest;
    }

    byte[] getPayload() {
        return header;
    }

    /** The checksum, which WrapToken2 reads under this name. */
    byte[] getConfounder() {
        return digest;
    }
}
