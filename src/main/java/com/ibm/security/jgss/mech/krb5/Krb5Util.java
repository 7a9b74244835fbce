package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.JavaxSecurityAuthKerberosAccess;
import com.ibm.security.krb5.JavaxSecurityAuthKerberosAccessImpl;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KeyTab;

/**
 * Helpers between the javax.security.auth.kerberos classes and this library's.
 */
public final class Krb5Util {

    private static final JavaxSecurityAuthKerberosAccess ACCESS = new JavaxSecurityAuthKerberosAccessImpl();

    private Krb5Util() {
    }

    /** The keys of the principal in the keytab. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        return ACCESS.keyTabGetEncryptionKeys(keyTab, principal);
    }
}
