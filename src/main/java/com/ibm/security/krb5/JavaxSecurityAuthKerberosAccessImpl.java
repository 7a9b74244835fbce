/*
 * Looks up a principal's keys in a javax KeyTab by the principal's string form. Each KerberosKey
 * is copied, in the table's order, into an EncryptionKey with the same bytes, type and version
 * number.
 */
package com.ibm.security.krb5;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Reads the keys of a principal from a javax KeyTab.
 */
public class JavaxSecurityAuthKerberosAccessImpl implements JavaxSecurityAuthKerberosAccess {

    @Override
    public EncryptionKey[] keyTabGetEncryptionKeys(KeyTab table, PrincipalName principal) {
        KerberosKey[] keys = table.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // getKeyType gives the etype and getVersionNumber the kvno; EncryptionKey clones the
            // encoded bytes.
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }
}
