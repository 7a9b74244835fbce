package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 APOptions): use-session-key (1),
 * mutual-required (2).
 */
public class APOptions extends KerberosFlags {

    public APOptions() {
    }

    public APOptions(DerInputStream in) throws IOException {
        super(in);
    }
}
