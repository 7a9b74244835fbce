package com.ibm.security.jgss;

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
}
