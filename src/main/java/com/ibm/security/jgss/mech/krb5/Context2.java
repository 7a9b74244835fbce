package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithms of a per-message token: its sealing algorithm and its
 * checksum type, sent as the two header bytes after the token id.
 */
class Context2 {

    private final int sealingAlgorithm;
    private final int checksumType;

    Context2(int sealingAlgorithm, int checksumType) {
        this.sealingAlgorithm = sealingAlgorithm;
        this.checksumType = checksumType;
    }

    int getSealingAlgorithm() {
        return sealingAlgorithm;
    }

    /** The two header bytes: sealing algorithm, then checksum type. */
    byte[] toBytes() {
        return new byte[]{(byte) sealingAlgorithm, (byte) checksumType};
    }

    /** Reads the sealing algorithm back from the two header bytes. */
    static int parseSealingAlgorithm(byte[] bytes) {
        return bytes[0] & 0xFF;
    }

    @Override
    public String toString() {
        return "sealing algorithm " + sealingAlgorithm + ", checksum type " + checksumType;
    }
}
