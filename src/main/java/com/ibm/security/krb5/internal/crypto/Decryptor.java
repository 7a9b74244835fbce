package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Decrypts what RFC 4121 tokens encrypt under an AES session key, whose
 * length tells its etype: 16 bytes aes128 (17), 32 bytes aes256 (18).
 */
public class Decryptor {

    private byte[] decrypted;

    /** Decrypts and checks the cipher text; KrbApErrException 31 if it was altered. */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        EncryptionType type = new AesCtsHmacSha1EType(key.length == 16 ? 17 : 18);
        type.decrypt(cipher, key, ivec, usage);
        decrypted = type.decryptedData(cipher);
    }

    /** The plaintext of the last decrypt. */
    public byte[] decryptedData(byte[] unused) {
        return decrypted;
    }
}
