package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

    private final String name;

    /**
     * @throws RealmException 601 for an empty name; 600 for a name holding
     *     '/', '@' or a NUL character
     */
    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException(601);
        }
        if (name.indexOf('/') >= 0 || name.indexOf('@') >= 0 || name.indexOf('\0') >= 0) {
            throw new RealmException(600, name);
        }
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
