package com.ibm.security.krb5;

import javax.security.auth.kerberos.KeyTab;

public interface JavaxSecurityAuthKerberosAccess {

    /**
     * Returns the EncryptionKeys of the given KeyTab for the given principal.
     */
    public EncryptionKey[] keyTabGetEncryptionKeys(KeyTab table, PrincipalName principal);
}
