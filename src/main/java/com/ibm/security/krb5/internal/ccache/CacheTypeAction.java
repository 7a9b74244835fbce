package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The type of a credentials cache: FILE for one kept in a file, else null. */
class CacheTypeAction implements PrivilegedAction<String> {

    private final CredentialsCacheBase cache;

    CacheTypeAction(CredentialsCacheBase cache) {
        this.cache = cache;
    }

    @Override
    public String run() {
        return cache.cachePath == null ? null : "FILE";
    }
}
