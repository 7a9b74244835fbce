// Stand-in for the platform's com.ibm.crypto.provider.AESKeySpec: the key specification of an AES key, written here.
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

/**
 * The bytes of an AES key.
 */
public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
