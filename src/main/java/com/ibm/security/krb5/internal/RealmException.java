package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm name that is missing or malformed.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(int code) {
        super(code);
    }

    /** The code's message followed by the detail. */
    public RealmException(int code, String detail) {
        super(null, code, detail);
    }
}
