package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KDC error (the KDC_ERR codes of RFC 4120).
 */
public class KdcErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KdcErrException(int code) {
        super(code);
    }
}
