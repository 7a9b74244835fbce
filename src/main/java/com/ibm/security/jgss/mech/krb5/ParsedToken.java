package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received 0x0101 per-message token: its sealing
 * algorithm, its 8-byte header, the protected sequence number and the checksum.
 */
class ParsedToken {

    private final int sealingAlgorithm;
    private final byte[] header;
    private final byte[] encryptedSequenceNumber;
    private final byte[] checksum;

    ParsedToken(int sealingAlgorithm, byte[] header, byte[] encryptedSequenceNumber, byte[] checksum) {
        this.sealingAlgorithm = sealingAlgorithm;
        this.header = header;
        this.encryptedSequenceNumber = encryptedSequenceNumber;
        this.checksum = checksum;
    }

    int getSealingAlgorithm() {
        return sealingAlgorithm;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getEncryptedSequenceNumber() {
        return encryptedSequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }
}
