package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.kerberos.KerberosKey;

/**
 * A copy of a keytab's key that ServiceCreds puts into the Subject, and
 * replaces when it reads the keytab again.
 */
class ManagedKey extends KerberosKey {

    private static final long serialVersionUID = 1L;

    ManagedKey(KerberosKey key) {
        super(key.getPrincipal(), key.getEncoded(), key.getKeyType(), key.getVersionNumber());
    }
}
