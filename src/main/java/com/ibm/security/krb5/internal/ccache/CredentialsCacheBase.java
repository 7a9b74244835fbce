/*
 * Holds the state a credentials cache shares with its subclasses and helper actions: the file
 * path, the client principal and realm, the file version and the list of credentials. readCache
 * fills this state from a CCacheInputStream. The abstract methods leave lookup, saving and removal
 * to subclasses.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.util.Vector;

/**
 * What a credentials cache holds and does: its file, its principal and its
 * credentials, read from the cache file format (versions 0x0501 to 0x0504).
 */
public abstract class CredentialsCacheBase {

    /**
     * CacheTypeAction reports the type FILE only when this is non-null.
     */
    String cachePath;
    PrincipalName clientPrincipal;
    Realm clientRealm;
    Vector<Credential> credentials = new Vector<>();
    int fileVersion;

    /** Reads the version, the header of version 4, the principal and then every credential. */
    void readCache(CCacheInputStream in) throws IOException, KrbException {
        fileVersion = in.readShortValue();
        if (fileVersion < 0x0501 || fileVersion > 0x0504) {
            throw new IOException("Unsupported credentials cache version " + Integer.toHexString(fileVersion));
        }
        if (fileVersion == 0x0504) {
            in.readHeader();
        }
        PrincipalName principal = in.readPrincipal();
        // A principal already set is kept; the file's principal only fills an empty one, together
        // with its realm.
        if (clientPrincipal == null) {
            clientPrincipal = principal;
            clientRealm = principal.getRealm();
        }
        // The list is replaced, not appended to, so reading again drops earlier credentials.
        credentials = new Vector<>();
        while (in.available() > 0) {
            Credential cred = in.readCredential();
            // A null from readCredential is skipped, and reading goes on until no bytes remain.
            if (cred != null) {
                credentials.addElement(cred);
            }
        }
    }

    public abstract void addCredential(Credential cred);

    public abstract PrincipalName getPrincipal();

    public abstract void save() throws IOException, Asn1Exception;

    public abstract Credential[] getCredentials();

    public abstract Credential findCredential(LoginOptions context, PrincipalName server, Realm realm);

    public abstract Credential findCredential(PrincipalName server, Realm realm);

    public abstract Credential findTgt();

    public abstract void destroy();
}
