package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbServiceLocator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The krb5.conf settings. The file is named by the system property
 * java.security.krb5.conf, else the environment variable KRB5_CONFIG, else
 * it is /etc/krb5.conf; a missing file gives no settings.
 */
public class Config {

    private static Config instance;

    private final String fileName;

    /** Values by "section/name", or "section/subsection/name" inside braces. */
    private final Map<String, List<String>> values = new HashMap<>();

    private String defaultRealm;

    /** Returns the settings, read again when the file named is another. */
    public static synchronized Config getInstance() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf");
        if (file == null) {
            file = System.getenv("KRB5_CONFIG");
        }
        if (file == null) {
            file = "/etc/krb5.conf";
        }
        if (instance == null || !instance.fileName.equals(file)) {
            instance = new Config(file);
        }
        return instance;
    }

    private Config(String fileName) throws KrbException {
        this.fileName = fileName;
        Path path = Paths.get(fileName);
        if (Files.exists(path)) {
            try {
                parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new KrbException(fileName + ": " + e.getMessage(), true);
            }
        }
        defaultRealm = getDefault("default_realm", "libdefaults");
    }

    private void parse(List<String> lines) {
        Deque<String> path = new ArrayDeque<>();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                path.clear();
                path.addLast(line.substring(1, line.length() - 1).trim());
            } else if (line.startsWith("}")) {
                if (path.size() > 1) {
                    path.removeLast();
                }
            } else if (line.indexOf('=') > 0) {
                String name = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (value.equals("{")) {
                    path.addLast(name);
                } else {
                    values.computeIfAbsent(String.join("/", path) + "/" + name,
                            k -> new ArrayList<>()).add(value);
                }
            }
        }
    }

    /**
     * Returns the value of a name in a section, such as libdefaults, or
     * else in the subsection of [realms] named by section; several values
     * come joined by spaces, in the order of the file. Null if none.
     */
    public String getDefault(String name, String section) {
        List<String> found = values.get(section + "/" + name);
        if (found == null) {
            found = values.get("realms/" + section + "/" + name);
        }
        return found == null ? null : String.join(" ", found);
    }

    /** Returns a true/false setting: true, yes, on, y, t or 1 count as true. */
    private boolean getDefaultBooleanValue(String name, String section, boolean otherwise) {
        String value = getDefault(name, section);
        if (value == null) {
            return otherwise;
        }
        return List.of("true", "yes", "on", "y", "t", "1").contains(value.toLowerCase());
    }

    /**
     * The default realm: libdefaults default_realm, else, with
     * dns_lookup_realm true, the realm a _kerberos TXT record gives for
     * this host's domain; KrbException 601 if none.
     */
    public String getDefaultRealm() throws KrbException {
        if (defaultRealm == null && getDefaultBooleanValue("dns_lookup_realm", "libdefaults", false)) {
            try {
                defaultRealm = KrbServiceLocator.getKerberosRealm(InetAddress.getLocalHost().getCanonicalHostName());
            } catch (UnknownHostException e) {
                defaultRealm = null;
            }
        }
        if (defaultRealm == null) {
            throw new KrbException(601);
        }
        return defaultRealm;
    }

    /**
     * The KDCs of a realm, separated by spaces: its kdc lines, else, with
     * dns_lookup_kdc true (the default), its DNS SRV records; null if none.
     */
    public String getKDCList(String realm) {
        String kdcs = getDefault("kdc", realm);
        if (kdcs == null && getDefaultBooleanValue("dns_lookup_kdc", "libdefaults", true)) {
            String[] found = KrbServiceLocator.getKerberosService(realm);
            kdcs = found.length == 0 ? null : String.join(" ", found);
        }
        return kdcs;
    }

    /** Makes realm the default realm for this process. */
    public void resetDefaultRealm(String realm) throws KrbException {
        defaultRealm = realm;
    }

    /** Whether requests carry this host's addresses: libdefaults noaddresses, true unless set. */
    public boolean useAddresses() {
        return !getDefaultBooleanValue("noaddresses", "libdefaults", true);
    }
}
