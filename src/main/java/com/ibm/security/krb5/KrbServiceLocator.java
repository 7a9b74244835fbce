package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Finds Kerberos services in DNS through JNDI: the KDCs of a realm from its
 * _kerberos SRV records (RFC 4120 section 7.2.3), and the realm of a host
 * from a _kerberos TXT record. The DNS server is the one that the setting
 * java.naming.provider.url names (for example dns://127.0.0.1:5353), else
 * the system's.
 */
public final class KrbServiceLocator {

    private KrbServiceLocator() {
    }

    static String[] getAttributeIds() {
        return new String[]{"SRV"};
    }

    static String[] getAltAttributeIds() {
        return new String[]{"TXT"};
    }

    /**
     * The KDCs of a realm as "host:port", ordered by SrvRecord, from the
     * _kerberos._tcp records, else the _kerberos._udp ones; empty if none.
     */
    public static String[] getKerberosService(String realm) {
        for (String protocol : new String[]{"_tcp", "_udp"}) {
            List<SrvRecord> records = new ArrayList<>();
            for (String value : lookup("_kerberos." + protocol + "." + realm, false)) {
                try {
                    records.add(new SrvRecord(value.endsWith(".") ? value.substring(0, value.length() - 1) : value));
                } catch (Exception e) {
                    // not a record of four fields
                }
            }
            if (!records.isEmpty()) {
                Collections.sort(records);
                return records.stream().map(record -> record.hostAndPort).toArray(String[]::new);
            }
        }
        return new String[0];
    }

    /**
     * The realm a _kerberos TXT record names for the host's domain or a
     * domain above it, the nearest first; null if none.
     */
    public static String getKerberosRealm(String hostName) {
        for (String domain = hostName; domain.indexOf('.') > 0; domain = domain.substring(domain.indexOf('.') + 1)) {
            List<String> realms = lookup("_kerberos." + domain, true);
            if (!realms.isEmpty()) {
                return realms.get(0).replaceAll("^\"|\"$", "");
            }
        }
        return null;
    }

    /** The values of the SRV (or, for alt, TXT) records of a name; empty on any failure. */
    private static List<String> lookup(String name, boolean alt) {
        List<String> values = new ArrayList<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        try {
            InitialDirContext context = new InitialDirContext(env);
            try {
                Attributes attributes = AccessController.doPrivileged(alt
                        ? new ContextAttributesAltAction(context, name)
                        : new ContextAttributesAction(context, name));
                Attribute attribute = attributes.get(alt ? "TXT" : "SRV");
                if (attribute != null) {
                    NamingEnumeration<?> all = attribute.getAll();
                    while (all.hasMore()) {
                        values.add(all.next().toString());
                    }
                }
            } finally {
                context.close();
            }
        } catch (NamingException | PrivilegedActionException e) {
            // no such record, or no answer
        }
        return values;
    }
}
