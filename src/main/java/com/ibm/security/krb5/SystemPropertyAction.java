/*
 * Privileged action that reads one system property, whose name is built once in the static
 * initializer by XORing a fixed string with a five-character repeating key.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

final class SystemPropertyAction
        implements PrivilegedAction {
    private static final String propertyName;

    static {
        // Each character is XORed with a key that repeats every five characters
        String string = "";
        for (char c : "".toCharArray()) {
            int mod5 = string.length() % 5;
            string += (char) (c ^ (mod5 == 0 ? '\'' :
                    mod5 == 1 ? '\007' :
                            mod5 == 2 ? '+' :
                                    mod5 == 3 ? '\032' : 'l'));
        }
        propertyName = string.intern();
    }

    @Override
    public Object run() {
        // Returns the property value, or null when it is unset, typed as Object because the action
        // is raw, so callers must cast it.
        return System.getProperty(propertyName);
    }
}
