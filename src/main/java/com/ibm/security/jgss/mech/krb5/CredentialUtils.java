package com.ibm.security.jgss.mech.krb5;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Finds Kerberos credentials among the private credentials of a Subject.
 */
final class CredentialUtils {

    private CredentialUtils() {
    }

    /**
     * The private credentials of the type that belong to the principal (a
     * key's or keytab's principal, a ticket's client) and, for a ticket, to
     * the server; a null name matches any, as does a keytab of no named principal.
     */
    static <T> List<T> getCredentials(Subject subject, String principalName, String serverName, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (T credential : subject.getPrivateCredentials(type)) {
            String owner = null;
            String server = null;
            if (credential instanceof KerberosKey) {
                owner = ((KerberosKey) credential).getPrincipal().getName();
            } else if (credential instanceof KeyTab && ((KeyTab) credential).getPrincipal() != null) {
                owner = ((KeyTab) credential).getPrincipal().getName();
            } else if (credential instanceof KerberosTicket) {
                owner = ((KerberosTicket) credential).getClient().getName();
                server = ((KerberosTicket) credential).getServer().getName();
            }
            if ((principalName == null || owner == null || principalName.equals(owner))
                    && (serverName == null || server == null || serverName.equals(server))) {
                found.add(credential);
            }
        }
        return found;
    }
}
