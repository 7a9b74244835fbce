/*
 * Raises Kerberos application errors that carry a numeric code, optionally with a message key and
 * arguments.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An application-exchange error (the KRB_AP_ERR codes of RFC 4120).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    /**
     * Passes the key and arguments on to KrbException.
     */
    public KrbApErrException(int code, String messageKey, Object[] arguments) {
        super(code, messageKey, arguments);
    }
}
