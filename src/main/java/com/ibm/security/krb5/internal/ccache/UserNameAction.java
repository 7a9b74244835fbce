/*
 * Returns the user.name system property, or null when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** Reads the system property user.name. */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.name");
    }
}
