package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads Debug's option string from the system property
 * com.ibm.security.jgss.debug.
 */
final class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
