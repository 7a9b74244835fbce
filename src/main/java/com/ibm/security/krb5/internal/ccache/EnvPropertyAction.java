package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the cache file name from the environment variable KRB5CCNAME,
 * without its FILE: prefix; null if unset.
 */
class EnvPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        String name = System.getenv("KRB5CCNAME");
        return name != null && name.startsWith("FILE:") ? name.substring(5) : name;
    }
}
