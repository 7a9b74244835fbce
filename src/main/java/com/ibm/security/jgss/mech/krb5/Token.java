/*
 * Builds and parses the 16-byte header of Kerberos per-message tokens for encryption types 17 and
 * 18. The static create methods choose a byte-array or stream token class from the key's
 * encryption type, and the constructors check mode, key and message properties. Subclasses supply
 * feed and finish. parseToken reads the header layout that buildHeader writes, then a trailing
 * digest. computeChecksum hands the header and data to ChecksumCalculator and logs its inputs and
 * result when the unmarshal debug category is on.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Token extends Krb5Token {
    /**
     * Stored as a 32-bit value but placed in the last four bytes of the eight-byte header field.
     */
    protected int sequenceNumber;

    protected MessageProp messageProp;

    /**
     * Always 1, 2 or 3 once the constructor returns; only mode 3 lets getPayload and getDigest
     * return their arrays.
     */
    protected int mode;

    protected EncryptionKey key2;

    protected boolean confidential = true;

    protected static final byte[] tokenId = {0x04, 0x04}; // token ID

    /**
     * Starts as one zero byte. The constructor replaces it when given a non-null array, and
     * parseToken replaces it with the byte read from the token. buildHeader's 16-byte layout fits
     * exactly one flags byte.
     */
    protected byte[] flags = new byte[1];

    protected static final byte[] filler = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF};

    protected byte[] payload = null;

    protected byte[] digest = null;

    static Token create(
        int mode, 
        byte[] data, 
        int offset, 
        int length, 
        MessageProp messageProp, 
        int sequenceNumber, 
        boolean confidential, 
        EncryptionKey key2, 
        byte[] flags
    ) throws GSSException {
        // key2 is dereferenced here, before the constructor's null check, so callers must pass a
        // non-null key. Types 17 and 18 build the same class; any other type raises BAD_QOP with
        // the type as its parameter.
        int iEtype = key2.getEType();
        switch (iEtype) {
            case 17: // aes128-cts-hmac-sha1-96
                return new Krb5WrapToken(mode, data, offset, length, messageProp,
                    sequenceNumber, confidential, key2, flags);
            case 18: // aes256-cts-hmac-sha1-96
                return new Krb5WrapToken(mode, data, offset, length, messageProp,
                    sequenceNumber, confidential, key2, flags);
            default:
                break;
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
            messages[12], new Integer[]{new Integer(iEtype)});
        return null;
    }

    static Token create(
        int mode, 
        InputStream is, 
        MessageProp messageProp, 
        int sequenceNumber, 
        boolean confidential, 
        EncryptionKey key2, 
        byte[] flags
    ) throws GSSException {
        // Same dispatch as the array form, but it builds the stream-reading token class and
        // reports with a different message entry.
        int iEtype = key2.getEType();
        switch (iEtype) {
            case 17: // aes128-cts-hmac-sha1-96
                return new Krb5WrapTokenStream(mode, is, messageProp,
                    sequenceNumber, confidential, key2, flags);
            case 18: // aes256-cts-hmac-sha1-96
                return new Krb5WrapTokenStream(mode, is, messageProp,
                    sequenceNumber, confidential, key2, flags);
            default:
                break;
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
            messages[15], new Integer[]{new Integer(iEtype)});
        return null;
    }

    protected Token(
        int mode, 
        MessageProp messageProp, 
        int sequenceNumber, 
        boolean confidential, 
        EncryptionKey key2, 
        byte[] flags
    ) throws GSSException {
        // The mode is checked first, so an invalid mode is reported before a missing key or
        // message property.
        if ((mode != 1) && (mode != 2) && (mode != 3)) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[2], new Integer[]{new Integer(mode)});
        } else {
            this.mode = mode;
        }

        if (key2 == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[4]);
        }

        if (messageProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                messages[3]);
        }
        this.messageProp = messageProp;

        this.sequenceNumber = sequenceNumber;

        this.confidential = confidential;

        this.key2 = key2;

        // A null flags argument keeps the default single zero byte rather than leaving the field
        // null, which buildHeader would fail on.
        if (flags != null) {
            this.flags = flags;
        }
    }

    protected Token(
        int mode, 
        MessageProp messageProp, 
        int sequenceNumber, 
        boolean confidential, 
        EncryptionKey key2, 
        byte[] payload, 
        byte[] digest, 
        byte[] flags
    ) throws GSSException {
        // Chaining runs the same mode, key and messageProp checks before payload and digest are
        // stored.
        this(mode, messageProp, sequenceNumber, confidential, key2, flags);
        this.payload = payload;
        this.digest = digest;
    }

    protected byte[] buildHeader() throws GSSException {
        // token ID, flags, filler and an 8-byte big-endian sequence number
        byte[] baToken = new byte[16];
        int index = 0;

        System.arraycopy(tokenId, 0, baToken, index, tokenId.length);
        index += tokenId.length;

        System.arraycopy(flags, 0, baToken, index, flags.length);
        index += flags.length;

        System.arraycopy(filler, 0, baToken, index, filler.length);
        index += filler.length;

        byte sequence_number[] = new byte[4];
        writeBigEndianInt(sequenceNumber, sequence_number);
        // The write starts four bytes past index, and the 16-byte array starts zeroed. Example:
        // after 2 ID bytes, 1 flag byte and 5 filler bytes, index is 8. The sequence bytes go to
        // offsets 12 to 15, and offsets 8 to 11 stay zero, filling the eight-byte field.
        System.arraycopy(sequence_number, 0, baToken, index + 4, 
                            sequence_number.length);
        index += sequence_number.length;

        return baToken;
    }
 
    protected void writeTo(ByteArrayOutputStream os) throws GSSException {
        if (os == null) {
            // A null stream is rejected as an illegal argument before the header is built.
            I18NException.throwIllegalArgumentException(messages[14]);
        }
        byte[] baHeader = this.buildHeader();
        os.write(baHeader, 0, baHeader.length);
    }

    protected ParsedToken2 parseToken(byte[] byTkn) throws Exception {
        // parses the token from the byte array passed in

        byte[] header = new byte[16];
        // The input must hold at least 16 bytes, or this copy fails before any token check runs.
        // The raw header is kept as-is so a checksum can be recomputed over it.
        System.arraycopy(byTkn, 0, header, 0, 16);
        
        int iCurTknPos = 0; 

        byte[] baTokenId = new byte[tokenId.length];

        System.arraycopy(byTkn, iCurTknPos, baTokenId, 0, tokenId.length);

        // A token whose first two bytes differ from tokenId is reported as DEFECTIVE_TOKEN.
        if (!Arrays.equals(baTokenId, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                0, messages[1]);
        }

        iCurTknPos += tokenId.length;

        byte[] flags = new byte[1];

        System.arraycopy(byTkn, iCurTknPos, flags, 0, 1);

        iCurTknPos += flags.length;

        this.flags = flags;

        // The filler bytes are skipped by position and not compared with 0xFF.
        iCurTknPos += filler.length;

        byte[] baSeqNum = new byte[8];

        System.arraycopy(byTkn, iCurTknPos, baSeqNum, 0, baSeqNum.length);

        iCurTknPos += baSeqNum.length;

        int iEtype = key2.getEType();
        // AES encryption types (17, 18) carry a 12-byte digest
        int iDigestLength = 8;
        if (iEtype == 17) {
            iDigestLength = 12;
        } else if (iEtype == 18) {
            iDigestLength = 12;
        }

        // Example: for type 17 the position is 16 and the digest is 12 bytes, so byTkn needs at
        // least 28 bytes or FAILURE is raised.
        if (iCurTknPos + iDigestLength > byTkn.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[0]);
        }

        byte[] digest = new byte[iDigestLength];
        System.arraycopy(byTkn, iCurTknPos, digest, 0, iDigestLength);

        iCurTknPos += digest.length;

        // The flags byte read here is also stored in the field, so a later buildHeader on this
        // object writes the received flags.
        return new ParsedToken2(
            iEtype, header, baSeqNum,
            digest, this.flags
        );
    }

    byte[] getPayload() throws GSSException {
        if (mode == 3) {
            return payload;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, messages[16], new Integer[]{new Integer(mode)});
        return null;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    MessageProp getMessageProp() {
        return messageProp;
    }

    byte[] getDigest() throws GSSException {
        if (mode == 3) {
            return digest;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, messages[13], new Integer[]{new Integer(mode)});
        return null;
    }

    abstract void feed(byte[] input, int offset, int length) throws GSSException;

    abstract byte[] finish() throws GSSException; 

    /**
     * Delegation point that subclasses can override while computeChecksum keeps the calculation
     * and logging.
     */
    protected byte[] checksum(byte[] header, byte[] data, EncryptionKey key, 
                int keyUsage, boolean confidentiality) throws GSSException {
        return computeChecksum(header, data, key, keyUsage, confidentiality);
    }

    protected byte[] computeChecksum(byte[] header, byte[] data, EncryptionKey key, 
        int keyUsage, boolean confidentiality) throws GSSException {
        ChecksumCalculator cs = new ChecksumCalculator(header, data, key, confidentiality, keyUsage);
        byte[] bt = cs.calculate();

        // Logs the thread name, header, data, resulting checksum and key usage, but only when that
        // category is enabled.
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6] + Thread.currentThread().getName() + messages[8]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, header);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, bt);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5] + keyUsage);
        }
        return bt;
    }

    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
};

    // messages are stored XOR-masked with a five-character key
    private static String decode(String s) {
        // Each character is XORed with the key character at position i modulo 5, so applying
        // decode twice returns the input. Interning lets equal results share one instance.
        char[] r = s.toCharArray();
        for (int i=0; i<r.length; i++)
            r[i]^="\0073\117\010t".charAt(i%5);
       
        return new String(r).intern();
    }
} //End of abstract Token Class
