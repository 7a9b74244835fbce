package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The kinit-style tool: gets a TGT for the principal given on the command
 * line, with the password read from standard input, and stores it in the
 * credentials cache of the options (KRB5CCNAME, else the default path).
 */
public final class Kinit {

    private Kinit() {
    }

    public static void main(String[] args) {
        new Krb5Debug().set(Krb5Debug.OFF);
        try {
            KrbToolOptions options = new KrbToolOptions(args);
            PrincipalName principal = options.getPrincipal();
            if (principal == null) {
                throw new IllegalArgumentException("No principal given");
            }
            String password = new BufferedReader(new InputStreamReader(System.in)).readLine();
            String realm = principal.getRealmString();
            KrbAsReqBuilder builder = new KrbAsReqBuilder(principal,
                    (password == null ? "" : password).toCharArray());
            builder.setTarget(new PrincipalName("krbtgt/" + realm + "@" + realm));
            Credential credential = builder.action().getCCreds();
            FileCredentialsCache cache = FileCredentialsCache.createFromFile(principal, options.credentialCache);
            if (cache == null) {
                throw new IOException("Cannot create the credentials cache " + options.credentialCache);
            }
            cache.addCredential(credential);
            cache.save();
            System.out.println("Stored " + credential.server + " for " + principal + " in " + options.credentialCache);
        } catch (Exception e) {
            System.err.println("kinit: " + e.getMessage());
            System.exit(1);
        }
    }
}
