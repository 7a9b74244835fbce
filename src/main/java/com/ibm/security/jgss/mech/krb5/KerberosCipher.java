package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.TokenCrypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * The RC4 keying of RFC 4757 for per-message tokens: from a key, some
 * bytes (a checksum or a sequence number) and a key usage, the key
 * HMAC-MD5(HMAC-MD5(key, usage), bytes) and RC4 under it.
 */
class KerberosCipher {

    private final byte[] derivedKey;

    KerberosCipher(EncryptionKey key, byte[] bytes, int usage) throws GSSException {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            derivedKey = TokenCrypto.hmac(mac, TokenCrypto.hmac(mac, key.getBytes(), TokenCrypto.constantBytes(usage)),
                    bytes);
        } catch (GeneralSecurityException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /** RC4 under the derived key, ready to run. */
    Cipher getCipher() throws GSSException {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derivedKey, "ARCFOUR"));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /** The derived key itself, to key the RC4 of the token's content. */
    byte[] encryptBlocks() {
        return derivedKey.clone();
    }
}
