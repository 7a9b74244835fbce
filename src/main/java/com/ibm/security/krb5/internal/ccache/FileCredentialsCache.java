/*
 * Keeps Kerberos credentials for one client principal in a file on disk. It reads them with
 * CCacheInputStream and writes them back with CredentialsWriter. Factory methods resolve a path,
 * either the one given or the default one. They then either read an existing file (load) or write
 * a fresh file holding only the client header and read it back (initialize). Credentials live in
 * the inherited credentials vector, which addCredential, the find methods and save all work on,
 * and save rewrites the whole file from it. Debug texts and match prefixes come from a string
 * table that the static initializer fills when the class loads.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * This class represents the file implementation of the credentials cache.
 * The default credentials cache is a file on disk.
 * 
 * <br>
 * When a new cache is created, the CCACHE version is 1283 (0x0503) unless a
 * valid version from 1 to 4 is read from {@link Config Config}.
 */
public class FileCredentialsCache extends CredentialsCacheBase implements CredentialsCache {

    /**
     * Table of message texts and match prefixes, filled once by the static initializer and read by
     * fixed index: 18 is the prefix findTgt looks for, 13 the cache-type prefix destroy checks,
     * and 19 the file-name prefix for the default path.
     */
    private static final String[] decodedStrings;

    /**
     * Private, so instances come only from load, createFromFile and createDefault, which set
     * cachePath before anything else.
     */
    private FileCredentialsCache() {
        // default constructor
    }

    /**
     * Resolves the path and returns null if it cannot be resolved or the file does not exist;
     * otherwise it reads the file into a new instance. A null fileName selects getDefaultPath, and
     * a non-null clientPrincipal is set before reading. IOException and KrbException are printed
     * to standard output and become a null result, so callers never see an exception.
     */
    public static FileCredentialsCache load(PrincipalName clientPrincipal,
            String fileName) {
        FileCredentialsCache fcc = null;
        try {
            fcc = new FileCredentialsCache();
            if (fileName != null) {
                fcc.cachePath = canonicalPath(fileName);
            } else {
                // get the default cache file name
                fcc.cachePath = getDefaultPath();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(FileCredentialsCache.decodedStrings[17] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[16])
                            .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[15] + fcc.cachePath);
                }
            }
            // canonicalPath accepts a missing file whose parent directory exists, so this
            // existence check keeps load from returning a cache for a file that is not there.
            if ((fcc.cachePath == null) || (!new File(fcc.cachePath).exists())) {
                return null;
            }
            if (clientPrincipal != null) {
                fcc.clientPrincipal = clientPrincipal;
                fcc.clientRealm = clientPrincipal.getRealm();
            }
            // The try-with-resources closes the file stream even when readCache throws.
            try (CCacheInputStream is = new CCacheInputStream(new FileInputStream(fcc.cachePath))) {
                fcc.readCache(is);
            }
            return fcc;
        } catch (IOException e) {
            System.out.println(e);
        } catch (KrbException e) {
            System.out.println(e);
        }
        return null;
    }

    /**
     * Creates the file based cache by reading the default cache.
     */
    public static FileCredentialsCache loadDefault() {
        return load(null, null);
    }

    /**
     * Unlike load, this writes a new cache file at the resolved path, replacing any contents. It
     * returns null when the path cannot be resolved or on any I/O or Kerberos failure.
     */
    public static FileCredentialsCache createFromFile(PrincipalName princ,
            String fileName) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            fcc.cachePath = canonicalPath(fileName);
            if (fcc.cachePath == null) {
                return null;
            }
            fcc.initialize(princ, fcc.cachePath);
            return fcc;
        } catch (IOException e) {
            return null;
        } catch (KrbException kre) {
            return null;
        }
    }

    /**
     * Writes a new cache for princ at getDefaultPath(); any I/O or Kerberos failure gives null.
     */
    static FileCredentialsCache createDefault(PrincipalName princ) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            fcc.cachePath = getDefaultPath();
            fcc.initialize(princ, fcc.cachePath);
            return fcc;
        } catch (IOException e) {
            return null;
        } catch (KrbException kre) {
            return null;
        }
    }

    /**
     * Checks if the specified file exists.
     * 
     * @param filePath The file path.
     * @return <code>true</code> if the file exists.
     */
    boolean fileExists(String filePath) {
        if (!(new File(filePath).exists())) {
            return false;
        }
        return true;
    }

    /**
     * Sets the client, picks the on-disk version, and writes a file holding only the client
     * header. It then reads that file back so the in-memory state matches the file. princ must be
     * non-null because its realm is read at once.
     */
    synchronized void initialize(PrincipalName princ, String fileName) throws IOException, KrbException {
        int iFileVersion = -1;
        clientPrincipal = princ;
        clientRealm = princ.getRealm();
        try {
            String ccname = Config.getInstance().getDefault(FileCredentialsCache.decodedStrings[2], FileCredentialsCache.decodedStrings[3]);
            if (ccname != null) {
                iFileVersion = Integer.parseInt(ccname);
                // Only 1 to 4 are accepted; for example, a configured 7 is logged and reset to -1.
                // A parse or lookup failure also lands on -1 through the catch below.
                if ((iFileVersion < 1) || (iFileVersion > 4)) {
                    // invalid, force to default
                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(FileCredentialsCache.decodedStrings[4] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[6])
                                .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[10] + iFileVersion);
                    }
                    iFileVersion = -1;
                }
            }
        } catch (Exception ignore) {
            // ignore
            iFileVersion = -1;
        }
        if (iFileVersion == -1) {
            // iFileVersion undefined or invalid, using default
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(FileCredentialsCache.decodedStrings[0] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[5])
                        .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[1]);
            }
            fileVersion = 1283;
        } else {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                // iFileVersion is 1, 2, 3 or 4, using configuration value
                new Krb5Debug(FileCredentialsCache.decodedStrings[9] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[8])
                        .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[7] + iFileVersion);
            }
            // Maps the configured number into the version word: 4 gives 1284 (0x0504) and 1 gives
            // 1281, while the default is 1283 (0x0503).
            fileVersion = iFileVersion + 1280;
        }

        // create new cache with client
        try (CredentialsWriter wr = new CredentialsWriter(new FileOutputStream(fileName), fileVersion)) {
            // The FileOutputStream above truncates fileName, so after this write the file holds
            // only the client principal.
            wr.writeClient(clientPrincipal);
        }

        // Reading starts only after the writer's block has closed, so the header has been written
        // to the file before readCache sees it.
        try (CCacheInputStream is = new CCacheInputStream(new FileInputStream(fileName))) {
            readCache(is);
        }
    }

    /**
     * An empty cache takes the credential directly. Otherwise, a stored credential whose server
     * name components and realm match, ignoring case, is replaced when the new end time is equal
     * or later, and the new one is appended. If every match is newer, the new credential is not
     * stored. A credential for an unmatched server is simply appended.
     */
    @Override
    public void addCredential(Credential cred) {
        if (credentials.isEmpty()) {
            credentials.addElement(cred);
            return;
        }
        Credential originalCred = null;
        boolean serverFound = false;
        for (int i = 0; i < credentials.size(); i++) {
            originalCred = credentials.elementAt(i);
            if (namesEqual(cred.server.getNameStrings(),
                    originalCred.server.getNameStrings())
                    && cred.server.getRealmString().equalsIgnoreCase(
                    originalCred.server.getRealmString())) {
                serverFound = true;
                // Ties go to the new credential; for example, equal end times of 1000 replace the
                // stored one.
                if (cred.endTime.getTime() >= originalCred.endTime.getTime()) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(FileCredentialsCache.decodedStrings[27] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[23])
                                .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[25]);
                    }
                    // Removing and appending puts the replacing credential at the end of the
                    // vector, where findTgt starts its backward scan.
                    credentials.removeElementAt(i);
                    credentials.addElement(cred);
                }
            }
        }
        // If the cred is for a new server/realm add it to the cache
        if (!serverFound) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(FileCredentialsCache.decodedStrings[28] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[24])
                        .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[26]);
            }
            credentials.addElement(cred);
        }
    }

    /**
     * Gets the name of the principal the cache is associated with.
     */
    @Override
    public PrincipalName getPrincipal() {
        return clientPrincipal;
    }

    /**
     * Saves changes back to file. Discards previous contents.
     */
    @Override
    synchronized public void save() throws IOException, Asn1Exception {
        // create new cache with client
        try (CredentialsWriter wr = new CredentialsWriter(new FileOutputStream(cachePath), fileVersion)) {
            // The stream truncates the file, so the file ends up holding the client followed by
            // the current credentials in vector order. Because getCredentials gives null for an
            // empty cache, the check below turns that case into a client-only file.
            wr.writeClient(clientPrincipal);
            Credential[] allCreds = getCredentials();
            if (allCreds != null) {
                for (int i = 0; i < allCreds.length; i++) {
                    wr.writeCredential(allCreds[i]);
                }
            }
        }
    }

    /**
     * Compares name components pairwise, ignoring case, and arrays of different length never
     * match. For example, {"host","A.b"} equals {"HOST","a.B"} but not {"host"}.
     */
    boolean namesEqual(String[] s1, String[] s2) {
        if (s1.length != s2.length) {
            return false;
        }
        for (int i = 0; i < s1.length; i++) {
            if (!s1[i].equalsIgnoreCase(s2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns all credentials in the cache.
     * 
     * @return an array of the credentials in the cache, or <code>null</code>
     *         if the cache is empty.
     */
    @Override
    public Credential[] getCredentials() {
        // An empty cache yields null rather than an empty array, so each caller in this class
        // checks for null.
        if (credentials.isEmpty()) {
            return null;
        }
        Credential[] credsArray = new Credential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            credsArray[i] = credentials.elementAt(i);
        }
        return credsArray;
    }

    /**
     * With a null context this falls back to the two-argument search; otherwise the credential's
     * flags must also match the context. The first match in vector order wins, and the realm is
     * compared case-sensitively, unlike in addCredential.
     */
    @Override
    public Credential findCredential(LoginOptions context,
            PrincipalName server, Realm realm) {
        if (context == null) {
            return findCredential(server, realm);
        }
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].server)
                    && realm.toString().equals(creds[i].server.getRealmString())
                    && creds[i].flags.match(context)) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Returns the first credential in vector order whose server matches and whose server realm
     * string equals realm exactly. It returns null if none matches or the cache is empty.
     */
    @Override
    public Credential findCredential(PrincipalName server, Realm realm) {
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = 0; i < creds.length; i++) {
            if (server.match(creds[i].server)
                    && realm.toString().equals(creds[i].server.getRealmString())) {
                return creds[i];
            }
        }
        return null;
    }

    /** Returns the most recently obtained ticket granting ticket. */
    @Override
    public Credential findTgt() {
        Credential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        // Scans from the end, where addCredential appends, so the latest qualifying credential is
        // found first. A match needs the prefix at index 18 and a second name component equal to
        // the server's realm.
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].server.toString().startsWith(FileCredentialsCache.decodedStrings[18])
                    && creds[i].server.getNameStrings()[1].equals(
                    creds[i].server.getRealmString())) {
                return creds[i];
            }
        }
        return null;
    }

    /**
     * Destroys this instance. Clears credentials, and deletes the cache file.
     */
    @Override
    public void destroy() {
        // In-memory state is cleared before the file check, so the instance holds no credentials
        // afterwards even when the file is kept.
        credentials = null;
        clientPrincipal = null;
        clientRealm = null;
        String type = AccessController.doPrivileged(new CacheTypeAction(this));
        // The file is deleted only when the cache type from CacheTypeAction starts with the prefix
        // at index 13; otherwise only memory is cleared.
        if (type != null && type.startsWith(FileCredentialsCache.decodedStrings[13])) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();

                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    new Krb5Debug(FileCredentialsCache.decodedStrings[12] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[11])
                            .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[14] + cachePath);
                }
            }
        }
    }

    /**
     * Gets the default cache name.
     * 
     * @return the name of the cache file where the default credentials are
     *         located.
     */
    public static String getDefaultPath() {
        // Builds the path in a fixed order. It first tries the value from EnvPropertyAction after
        // canonicalPath. Failing that, it uses the home directory (user home, else
        // DefaultHomeAction), the separator, the prefix and the user name when known. For example,
        // home /h and user u give /h, separator, prefix, then u.
        String prefix = FileCredentialsCache.decodedStrings[19];
        String fullname;

        fullname = AccessController.doPrivileged(new EnvPropertyAction());
        // A value that canonicalPath rejects counts as unset, so the home-based name is used.
        if (fullname != null) {
            fullname = FileCredentialsCache.canonicalPath(fullname);
        }
        if (fullname == null) {
            String username = AccessController.doPrivileged(new UserNameAction());

            String homeDir = AccessController.doPrivileged(new UserHomeAction());

            if (homeDir == null) {
                homeDir = AccessController.doPrivileged(new DefaultHomeAction());
            }

            if (username != null) {
                fullname = homeDir + File.separator + prefix
                        + username; // form the cache file name
            } else {
                fullname = homeDir + File.separator + prefix;
            }
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(FileCredentialsCache.decodedStrings[22] + Thread.currentThread().getName() + FileCredentialsCache.decodedStrings[20])
                    .out(Krb5Debug.CCACHE, FileCredentialsCache.decodedStrings[21] + fullname);
        }
        return fullname;
    }

    /**
     * Returns the canonical form, or null when that path neither exists nor has an existing parent
     * directory, or when resolution throws. A not-yet-created file in an existing directory is
     * therefore accepted, which lets createFromFile write a new cache.
     */
    static String canonicalPath(String fileName) {// return a file's canonical
                                                  // path
        if (fileName == null) {
            return null;
        }
        String cannoPath;
        try {
            cannoPath = new File(fileName).getCanonicalPath();
            if (!(new File(cannoPath)).exists()
                    && !(new File(new File(cannoPath).getParent())).isDirectory()) {
                cannoPath = null;
            }
        } catch (IOException e) {
            cannoPath = null;
        }
        return cannoPath;
    }

    static {
        // Each string is stored XOR-encoded with a repeating five-value key.
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Sized to the 29 entries, so each index read elsewhere in the class has a slot.
        String[] decoded = new String[29];

        for (int i = 0; i < encodedStrings.length; i++) {
            char[] c = encodedStrings[i].toCharArray();
            for (int j = 0; j < c.length; j++) {
                int key;

                // The key depends only on the character's position modulo 5; for example, position
                // 7 uses key 1 and position 10 returns to key 34.
                switch (j % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 120;
                }
                c[j] = (char) (c[j] ^ key);
            }
            // Interning lets equal decoded strings share one instance.
            decoded[i] = new String(c).intern();
        }
        decodedStrings = decoded;
    }
}
