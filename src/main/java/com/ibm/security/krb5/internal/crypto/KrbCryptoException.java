package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of the cryptographic work behind an encryption type.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message, boolean isRawString) {
        super(message, isRawString);
    }

    public KrbCryptoException(String messageKey, Object[] arguments) {
        super(messageKey, arguments);
    }
}
