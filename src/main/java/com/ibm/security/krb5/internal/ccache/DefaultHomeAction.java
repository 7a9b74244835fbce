package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The directory for the default cache when there is no user.home: java.io.tmpdir. */
class DefaultHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("java.io.tmpdir");
    }
}
