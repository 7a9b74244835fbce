/*
 * Implements the two AES Kerberos encryption types. Each operation derives a key from the base key
 * and the key usage, then runs AES-CTS for secrecy and HMAC-SHA1 for integrity. encrypt returns
 * the cipher text with a 12-byte HMAC after it. decrypt checks that HMAC, then stores the
 * plaintext in a field that decryptedData returns, so these two calls must run in that order on
 * one instance. Variants without a usage throw, and variants without an initial state use a zero
 * IV.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes128-cts-hmac-sha1-96 (etype 17) and aes256-cts-hmac-sha1-96 (etype
 * 18) of RFC 3962: keys derived with DK (RFC 3961), AES in CBC mode with
 * ciphertext stealing, and HMAC-SHA1 truncated to 96 bits.
 */
public final class AesCtsHmacSha1EType extends EncryptionType {

    private static final int BLOCK = 16;
    private static final int MAC_SIZE = 12;
    private static final int DEFAULT_ITERATIONS = 4096;

    private final int etype;
    /**
     * Plaintext of the last successful decrypt, without the confounder; decryptedData returns it
     * whatever its argument, and it is null before any decrypt.
     */
    private byte[] decrypted;

    AesCtsHmacSha1EType(int etype) {
        this.etype = etype;
    }

    @Override
    public int eType() {
        return etype;
    }

    @Override
    public int confounderSize() {
        return BLOCK;
    }

    @Override
    public int minimumPadSize() {
        // Ciphertext stealing keeps the length of any input of at least one block, so no padding
        // is needed.
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK;
    }

    /** AES embeds no unkeyed checksum. */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        throw new KrbCryptoException("AES has no unkeyed checksum", true);
    }

    @Override
    public int checksumSize() {
        return MAC_SIZE;
    }

    /** hmac-sha1-96-aes128 (15) or hmac-sha1-96-aes256 (16). */
    @Override
    public int checksumType() {
        return etype == 17 ? 15 : 16;
    }

    @Override
    public int keyType() {
        return etype;
    }

    @Override
    public int keySize() {
        return etype == 17 ? 16 : 32;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        throw new UnsupportedOperationException("AES encryption needs a key usage");
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key) {
        throw new UnsupportedOperationException("AES decryption needs a key usage");
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        throw new UnsupportedOperationException("AES encryption needs a key usage");
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec) {
        throw new UnsupportedOperationException("AES decryption needs a key usage");
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        // Passing a null state makes cts use a zero IV.
        return encrypt(data, key, null, usage);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, null, usage);
    }

    /** Confounder and data under AES-CTS with Ke, then HMAC-SHA1-96 of both with Ki. */
    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        // The 16-byte confounder always makes the input at least one block long, as CTS needs; 5
        // data bytes give 21 plaintext bytes, 21 cipher bytes and 33 bytes out with the MAC.
        byte[] plain = new byte[BLOCK + data.length];
        System.arraycopy(Confounder.generate(BLOCK), 0, plain, 0, BLOCK);
        System.arraycopy(data, 0, plain, BLOCK, data.length);
        byte[] cipher = cts(Cipher.ENCRYPT_MODE, deriveKey(key, usage, 0xAA), ivec, plain);
        // The MAC covers the plaintext, confounder included, under Ki, not the cipher text.
        byte[] mac = hmac(deriveKey(key, usage, 0x55), plain);
        byte[] out = Arrays.copyOf(cipher, cipher.length + MAC_SIZE);
        System.arraycopy(mac, 0, out, cipher.length, MAC_SIZE);
        return out;
    }

    /** Checks the HMAC and keeps the plaintext for decryptedData; KrbApErrException 31 on a mismatch. */
    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        // Below 28 bytes there is no room for a confounder and a MAC, so the input is rejected
        // with the same code as a bad MAC.
        if (cipher.length < BLOCK + MAC_SIZE) {
            throw new KrbApErrException(31);
        }
        int end = cipher.length - MAC_SIZE;
        byte[] plain = cts(Cipher.DECRYPT_MODE, deriveKey(key, usage, 0xAA), ivec,
                Arrays.copyOf(cipher, end));
        byte[] mac = hmac(deriveKey(key, usage, 0x55), plain);
        // Only the first 12 bytes of the 20-byte HMAC are compared, against the last 12 bytes of
        // the input; decrypted is set only after they match.
        if (!MessageDigest.isEqual(Arrays.copyOf(mac, MAC_SIZE), Arrays.copyOfRange(cipher, end, cipher.length))) {
            throw new KrbApErrException(31);
        }
        decrypted = Arrays.copyOfRange(plain, BLOCK, plain.length);
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        return decrypted;
    }

    /** HMAC-SHA1-96 with the checksum key Kc of the usage. */
    @Override
    public byte[] keyedChecksum(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return Arrays.copyOf(hmac(deriveKey(key, usage, 0x99), data), MAC_SIZE);
    }

    /** PBKDF2-HMAC-SHA1 of password and salt, then DK with "kerberos"; params hold the iteration count. */
    @Override
    public byte[] stringToKey(char[] password, String salt, byte[] params) throws KrbCryptoException {
        // params, when given, hold the iteration count as a 4-byte big-endian int read from their
        // start.
        int iterations = params == null ? DEFAULT_ITERATIONS : ByteBuffer.wrap(params).getInt();
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8),
                    iterations, keySize() * 8);
            byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return dk(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /** DK(base, usage | kind) with kind 0xAA (Ke), 0x55 (Ki) or 0x99 (Kc). */
    private byte[] deriveKey(byte[] base, int usage, int kind) throws KrbCryptoException {
        // The constant is the usage as four big-endian bytes, then the kind byte: usage 3 with Ke
        // gives 00 00 00 03 AA.
        return dk(base, ByteBuffer.allocate(5).putInt(usage).put((byte) kind).array());
    }

    /** DK of RFC 3961: AES of the n-folded constant, repeated until a key's length is filled. */
    private byte[] dk(byte[] base, byte[] constant) throws KrbCryptoException {
        byte[] block = new NFold(constant).fold(BLOCK);
        byte[] key = new byte[base.length];
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(base, "AES"));
            // Each AES output is both the next key bytes and the next input, so a 32-byte base key
            // takes two encryptions and a 16-byte one takes one; the result has the base key's
            // length.
            for (int filled = 0; filled < key.length; filled += BLOCK) {
                block = aes.doFinal(block);
                System.arraycopy(block, 0, key, filled, Math.min(BLOCK, key.length - filled));
            }
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        return key;
    }

    private static byte[] cts(int mode, byte[] key, byte[] ivec, byte[] data) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTS/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(ivec == null ? new byte[BLOCK] : ivec));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) throws KrbCryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // Returns the full 20-byte HMAC; callers cut it to MAC_SIZE.
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
}
