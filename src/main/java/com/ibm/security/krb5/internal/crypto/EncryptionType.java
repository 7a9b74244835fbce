package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of the Kerberos encryption types (RFC 3961): sizes, encryption
 * and decryption, and lookup by etype number.
 *
 * A decrypted buffer holds the confounder, then the checksum, then the data:
 * checksumOffset() and confounderOffset() give where the checksum and the
 * data begin.
 */
public abstract class EncryptionType {

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    /** The unkeyed checksum of an encryption type that embeds one. */
    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract int checksumSize();

    /** The checksum type that goes with this encryption type, or -1. */
    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** Encrypts with a key usage and an initial cipher state; the state is ignored unless overridden. */
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        return encrypt(data, key, usage);
    }

    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, usage);
    }

    /** The plaintext of a buffer that decrypt left decrypted in place. */
    public byte[] decryptedData(byte[] data) {
        return Arrays.copyOfRange(data, confounderOffset(), data.length);
    }

    public int checksumOffset() {
        return confounderSize();
    }

    /** Where the data begins in a decrypted buffer: after the confounder and the checksum. */
    public int confounderOffset() {
        return confounderSize() + checksumSize();
    }

    /** Checks the embedded checksum of a decrypted buffer, computed with the checksum field zeroed. */
    protected boolean verifyChecksum(byte[] data) throws KrbCryptoException {
        int end = checksumOffset() + checksumSize();
        byte[] received = Arrays.copyOfRange(data, checksumOffset(), end);
        byte[] zeroed = data.clone();
        Arrays.fill(zeroed, checksumOffset(), end, (byte) 0);
        return MessageDigest.isEqual(received, calculateChecksum(zeroed, zeroed.length));
    }

    /** The keyed checksum of this encryption type; none unless overridden. */
    public byte[] keyedChecksum(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        throw new KrbCryptoException("No keyed checksum for etype " + eType(), true);
    }

    /** Makes a key from a password; none unless overridden. */
    public byte[] stringToKey(char[] password, String salt, byte[] params) throws KrbCryptoException {
        throw new KrbCryptoException("No string-to-key for etype " + eType(), true);
    }

    /** Returns a new instance of the encryption type; KdcErrException 14 for one not supported. */
    public static EncryptionType getInstance(int etype) throws KdcErrException {
        switch (etype) {
        case 16:
            return new Des3EType();
        case 17:
        case 18:
            return new AesCtsHmacSha1EType(etype);
        case 23:
            return new Rc4HmacType();
        default:
            throw new KdcErrException(14);
        }
    }

    /**
     * The etypes a libdefaults setting lists (names or numbers), in its
     * order; AES 256 then AES 128 when it is not set.
     */
    public static int[] getDefaults(String configName) throws KrbException {
        String configured = Config.getInstance().getDefault(configName, "libdefaults");
        if (configured == null) {
            return new int[]{18, 17};
        }
        List<Integer> etypes = new ArrayList<>();
        for (String name : configured.split("[\\s,]+")) {
            int etype = byName(name);
            if (etype > 0 && !etypes.contains(etype)) {
                etypes.add(etype);
            }
        }
        return etypes.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The defaults of getDefaults for which one of the keys is given. */
    public static int[] getDefaultsForKeys(String configName, EncryptionKey[] keys) throws KrbException {
        return Arrays.stream(getDefaults(configName))
                .filter(etype -> EncryptionKey.findKey(etype, keys) != null).toArray();
    }

    private static int byName(String name) {
        switch (name.toLowerCase()) {
        case "aes256-cts":
        case "aes256-cts-hmac-sha1-96":
            return 18;
        case "aes128-cts":
        case "aes128-cts-hmac-sha1-96":
            return 17;
        case "des3-cbc-sha1":
        case "des3-hmac-sha1":
        case "des3-cbc-sha1-kd":
            return 16;
        case "rc4-hmac":
        case "arcfour-hmac":
        case "arcfour-hmac-md5":
            return 23;
        default:
            return name.matches("[0-9]{1,9}") ? Integer.parseInt(name) : -1;
        }
    }
}
