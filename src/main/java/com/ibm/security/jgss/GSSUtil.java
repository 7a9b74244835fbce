package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;

/**
 * Settings of the GSS-API layer, read from system properties.
 */
public final class GSSUtil {

    private GSSUtil() {
    }

    /**
     * Whether SPNEGO tokens follow Microsoft's form: set with the system
     * property com.ibm.security.jgss.useMSInterop=true; false when unset.
     */
    public static boolean useMSInterop() {
        return Boolean.getBoolean("com.ibm.security.jgss.useMSInterop");
    }

    /**
     * Whether RC4 wrap tokens key their content with the sequence number
     * field, as some RFC 2478-era peers do, rather than with the sequence
     * number itself (RFC 4757): set with the system property
     * com.ibm.security.jgss.rfc2478=true; false when unset.
     */
    public static boolean is2478Behavior() throws GSSException {
        return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
    }
}
