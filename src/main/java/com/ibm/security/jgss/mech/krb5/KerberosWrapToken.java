/*
 * Builds and reads Kerberos GSS wrap tokens that carry their data either in clear with a keyed
 * checksum or encrypted. A token built for wrapping (type 1) turns its data into a 16-byte header
 * holding the protected sequence number, followed by either the data and a checksum or the
 * ciphertext. A token built for unwrapping (type 2) parses received bytes, verifies or decrypts
 * them, and returns a new type 3 token whose payload is the recovered data. The privacy choice
 * comes from the MessageProp or from the token flags, and both directions use the session key,
 * sequence number and initiator state held by the superclass.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Each instance serves one role fixed at construction; wrap, unwrap and getPayload check tokenType
 * and fail with GSSException.FAILURE when called for another role.
 */
class KerberosWrapToken extends KerberosToken {

    private Debug debug = new Debug();

    /**
     * Token data; after the data-taking constructor it holds exactly dataLength bytes from index
     * 0, which is why wrap can write the whole array.
     */
    private byte[] buf;

    private int offset;

    private int dataLength;

    /**
     * Copy of the recovered data, set only when the token is built with role 3, and handed out by
     * getPayload.
     */
    private byte[] payload;

    /**
     * Chooses between the checksum path and the encryption path; set from the MessageProp in the
     * constructors and replaced by the parsed token's state in decode.
     */
    private boolean privacy = false;

    /**
     * Texts used by index for exception and debug messages, filled once by the static initializer
     * below.
     */
    private static final String[] messages;

    static {
        // Message texts are stored XOR-encoded and decoded once here
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        // Each character is XORed with one of five masks picked by its position modulo 5, so
        // positions 0, 5 and 10 share the first mask and 1, 6 and 11 the second; each result is
        // interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 0x77;
                        break;
                    case 1:
                        mask = 0x25;
                        break;
                    case 2:
                        mask = 0x72;
                        break;
                    case 3:
                        mask = 0x35;
                        break;
                    default:
                        mask = 0x7F;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            messages[index] = new String(chars).intern();
        }
    }

    /**
     * Constructs the token from the given part of the data and the flag bytes.
     * When flag bytes are given, the privacy state of the MessageProp is set
     * from them.
     */
    KerberosWrapToken(int role, byte[] data, int off, int len,
            MessageProp mProp, int seqNo, boolean initiator,
            EncryptionKey key, byte[] flags) throws GSSException {

        super(role, flags, mProp, seqNo, initiator, key);

        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[32]);
        }

        buf = data;
        offset = off;
        dataLength = len;

        // A slice that is not the whole array is copied out, for example a 10-byte array with off
        // 2 and len 5 gives a new 5-byte buf with offset 0; with off 2 and len 10 only 8 bytes
        // remain, so a FAILURE is thrown instead.
        if (offset != 0 || buf.length - offset != dataLength) {
            // Take out only the required data
            if (buf.length - offset < dataLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages[31], new Integer[]{new Integer(buf.length),
                                new Integer(offset), new Integer(dataLength)});

            }
            byte[] tmp = new byte[dataLength];
            System.arraycopy(buf, offset, tmp, 0, dataLength);
            buf = tmp;
            offset = 0;
        }
        // Role 3 is the unwrapped result built by decode, so its data is copied once more into
        // payload for getPayload.
        if (role == 3) {
            payload = new byte[dataLength];
            System.arraycopy(buf, offset, payload, 0, dataLength);
        }

        // Test the confidentiality state
        if (flags != null) {
            // Given flags override the privacy the caller set: the FLAG_TWO bit in the first flag
            // byte turns privacy on, its absence turns it off, and the caller's MessageProp is
            // changed to match.
            tokenFlags = flags;
            if ((tokenFlags[0] & FLAG_TWO[0]) == FLAG_TWO[0]) {
                mProp.setPrivacy(true);
            } else {
                mProp.setPrivacy(false);
            }
        }
        privacy = mProp.getPrivacy();
    }

    /**
     * Constructs the token from the raw token bytes.
     */
    protected KerberosWrapToken(int role, byte[] flags,
            MessageProp mProp, int seqNo, boolean initiator,
            EncryptionKey key) throws GSSException {

        // This constructor takes no data, so buf stays null with offset and dataLength at zero,
        // and decode gets its bytes as an argument instead.
        super(role, flags, mProp, seqNo, initiator, key);

        // Test the confidentiality state
        if (flags != null) {
            tokenFlags = flags;
            if ((tokenFlags[0] & FLAG_TWO[0]) == FLAG_TWO[0]) {
                mProp.setPrivacy(true);
            } else {
                mProp.setPrivacy(false);
            }
        }
        privacy = mProp.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
        if (tokenType == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[33], new Integer[]{new Integer(tokenType)});
        }
        // Reached only if the helper above returns without throwing.
        return null;
    }

    /**
     * Wraps the data: signs it when privacy is off, encrypts it otherwise.
     */
    @Override
    byte[] wrap() throws GSSException {

        if (tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[23], new Integer[]{new Integer(tokenType)});
        }

        byte[] value = null;
        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                String output = messages[22] + dataLength + messages[17]
                        + offset + messages[27];
                debug.out(Debug.OPTS_CAT_MARSHAL, output);
                debug.out(Debug.OPTS_CAT_MARSHAL, buf);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // The header and the protected sequence number are laid side by side in one 16-byte
            // block, which is both the output prefix and the input to the checksum or encryption.
            byte[] tokenHeader = getHeader();
            byte[] seq = new SequenceNumberProtector().encodeSeqNumber(seqNumber, initiator, sessionKey);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[21]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, seq);

            // Token header followed by the protected sequence number
            byte[] paddedHeader = new byte[16];

            System.arraycopy(tokenHeader, 0, paddedHeader, 0, tokenHeader.length);
            System.arraycopy(seq, 0, paddedHeader, tokenHeader.length, seq.length);

            byte[] encrypted = null;
            byte[] checksum = null;
            // Key usage 24 for the initiator, 22 for the acceptor
            int keyUsage = initiator ? 24 : 22;
            if (privacy == false) {
                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[28]);
                }
                // The checksum is computed before bytes 4 and 5 are overwritten, so it covers the
                // header as it was before the length was stored.
                checksum = computeChecksum(paddedHeader, buf, offset, dataLength,
                        keyUsage, sessionKey);

                // Store the checksum length in bytes 4 and 5 of the header
                paddedHeader[4] = (byte) (checksum.length >>> 8);
                // The length is stored high byte first, so a 12-byte checksum gives 0x00 and 0x0C.
                paddedHeader[5] = (byte) checksum.length;
            } else {
                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[26]);
                }

                // The plaintext is the data followed by a copy of the 16-byte block; decode relies
                // on this and drops the last 16 decrypted bytes.
                byte[] tmp = new byte[dataLength + paddedHeader.length];

                System.arraycopy(buf, offset, tmp, 0, dataLength);
                System.arraycopy(paddedHeader, 0, tmp, dataLength, paddedHeader.length);

                encrypted = new EncryptedData(sessionKey, tmp, null, keyUsage).getBytes();
            }

            // Output is the 16-byte block, then either data plus checksum or the ciphertext alone.
            bos.write(paddedHeader);
            if (encrypted == null) {
                bos.write(buf);

                bos.write(checksum);
            } else {
                bos.write(encrypted);
            }

            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[18]);
                debug.out(Debug.OPTS_CAT_MARSHAL, paddedHeader);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[29]);
                debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[20]);
                debug.out(Debug.OPTS_CAT_MARSHAL, encrypted == null ? buf : encrypted);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[24]);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[25] + keyUsage);
            }
            value = bos.toByteArray();
        } catch (GSSException ge) {
            // GSSExceptions pass through unchanged so the generic handler below does not wrap them
            // a second time.
            throw ge;
        } catch (KrbException ke) {
            // The Kerberos return code becomes the minor status; every other exception gets minor
            // status 0.
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                    messages[19], new String[]{ke.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[30], new String[]{e.toString()});
        }
        return value;
    }

    /**
     * Returns a Krb5Token after the wrap token is unwrapped.
     */
    @Override
    Krb5Token unwrap() throws GSSException {

        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[34], new Integer[]{new Integer(tokenType)});
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[35]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, buf);
        }

        // The whole trimmed buf is the received token, since the constructor moved it to offset 0.
        return decode(buf);
    }

    /**
     * Decodes the token received from the peer. A signed token has its
     * checksum verified, an encrypted one is decrypted.
     * @param tokenBytes token bytes received from the peer
     * @return the unwrapped token
     * @exception GSSException if the checksum does not match or decoding fails
     */
    protected Krb5Token decode(byte[] tokenBytes) throws GSSException {

        try {
            // parseToken splits the bytes into header, flags, sequence number and body, and
            // reports whether the sender encrypted.
            ParsedToken3 pt = parseToken(tokenBytes);

            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[4]);
            }

            byte[] receivedFlags = pt.getFlags();
            byte[] body = pt.getBody();

            // Key usage 22 for the initiator, 24 for the acceptor
            int keyUsage = initiator ? 22 : 24;

            // On receipt the sender's choice, read from the token, decides the path rather than
            // the local MessageProp.
            privacy = pt.isPrivacy();
            byte[] contents = null;
            if (privacy == false) {
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
                }
                // The last 12 bytes of the body are the checksum, so a 40-byte body gives 28 bytes
                // of data and a checksum from index 28 to 39.
                int base = body.length - 12;

                contents = new byte[base];

                System.arraycopy(body, 0, contents, 0, base);

                // Separate the checksum from the body
                byte[] checksum = new byte[12];
                System.arraycopy(body, base, checksum, 0, 12);

                // The checksum is recomputed over the received header and data with the mirrored
                // key usage, so it matches what the peer's wrap produced.
                byte[] computed = computeChecksum(pt.getHeader(),
                        contents, 0, contents.length, keyUsage, sessionKey);

                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2] + Thread.currentThread().getName() + messages[13]);

                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[0]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, pt.getHeader());
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, contents);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,
                            messages[14] + offset
                            + messages[8] + dataLength);

                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3] + keyUsage);
                }
                // A length that differs from the one stored in the header is rejected as BAD_MIC
                // before any byte comparison.
                if (pt.getChecksumLength() != computed.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                            messages[11]);

                }
                // MessageDigest.isEqual compares the full arrays rather than stopping at the first
                // differing byte.
                if (java.security.MessageDigest.isEqual(computed, checksum) == false) {
                    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
                    }
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                            messages[12]);

                }
            } else {
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
                }
                com.ibm.security.krb5.internal.crypto.Decryptor decryptor
                        = new com.ibm.security.krb5.internal.crypto.Decryptor();

                // Decryption uses the raw session key bytes and the same mirrored key usage as the
                // checksum path.
                decryptor.decrypt(body, sessionKey.getBytes(), null, keyUsage);

                // Drop the trailing 16 header bytes from the decrypted data
                byte[] tmp = decryptor.decryptedData(null);
                // The trailing 16 bytes are the header copy that wrap appended, so 36 decrypted
                // bytes leave 20 bytes of data.
                contents = new byte[tmp.length - 16];
                System.arraycopy(tmp, 0, contents, 0, contents.length);
            }

            if (debug.on()) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[1]);
            }
            // The sequence number is recovered from its protected form with the same key and
            // initiator state used to protect it.
            int seq = new SequenceNumberProtector().decodeSeqNumber(pt.getSequenceNumber(),
                    initiator, sessionKey);
            MessageProp mProp = new MessageProp(privacy);

            // The received flags are passed on, so the new token's MessageProp privacy is set
            // again from them.
            return new KerberosWrapToken(3, contents, 0,
                    contents.length, mProp, seq, initiator, sessionKey, receivedFlags);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new String[]{e.toString()});
        }
        // Reached only if the helper above returns without throwing.
        return null;
    }
}
