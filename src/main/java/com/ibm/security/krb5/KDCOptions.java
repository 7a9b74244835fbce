package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * The KDC options of a request (RFC 4120 KDCOptions), by bit number: for
 * example forwardable (1), proxiable (3), renewable (8), renew (30).
 */
public class KDCOptions extends KerberosFlags {
}
