package com.ibm.security.krb5.internal;

/**
 * The AuthorizationData of RFC 4120: a list of entries.
 */
public class AuthorizationData {

    private final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        this.entries = entries.clone();
    }

    public AuthorizationDataEntry[] getEntries() {
        return entries.clone();
    }
}
