/*
 * Holds a principal as a name type, an array of components and an optional realm. It is built from
 * text such as a/b@REALM, from a components array, or from DER, where the realm is supplied
 * separately. The components are cloned in and out, while the realm can be replaced later with
 * setRealm. equals needs the components and realms to match, whereas match lets a missing realm on
 * either side stand for any; both ignore the name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A Kerberos principal name: a name type, name components and a realm.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private final int nameType;
    private final String[] nameStrings;
    private Realm realm;

    /** Parses "a/b@REALM"; the realm part is optional. */
    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int nameType) throws RealmException {
        // The last @ splits off the realm, so in a@b@R the name is a@b and the realm is R; an
        // empty realm after the @ makes Realm throw.
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            realm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        // Limit -1 keeps empty components: a/ gives two components, the second empty, and a name
        // without a slash gives one.
        this.nameStrings = name.split("/", -1);
        this.nameType = nameType;
    }

    public PrincipalName(String[] nameStrings, int nameType) {
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
    }

    /** Reads the DER PrincipalName of RFC 4120; the realm travels beside it. */
    public PrincipalName(DerInputStream in, Realm realm) throws IOException, Asn1Exception {
        DerInputStream[] fields = KerberosDer.readFields(in, 2, 0, 1);
        nameType = fields[0].getInteger();
        DerValue[] strings = fields[1].getSequence(2);
        nameStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // Each GeneralString is read from its own full encoding.
            nameStrings[i] = new DerInputStream(strings[i].toByteArray()).getGeneralString();
        }
        this.realm = realm;
    }

    public byte[] asn1Encode() {
        DerValue[] strings = new DerValue[nameStrings.length];
        for (int i = 0; i < nameStrings.length; i++) {
            // Components are written as UTF-8 GeneralStrings; the realm is left out, as the
            // enclosing message carries it.
            strings[i] = new DerValue(DerValue.tag_GeneralString,
                    nameStrings[i].getBytes(StandardCharsets.UTF_8));
        }
        DerOutputStream names = new DerOutputStream();
        names.putSequence(strings);
        return KerberosDer.writeFields(KerberosDer.integer(nameType), names.toByteArray());
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /** Returns the realm, or null if the name has none. */
    public Realm getRealm() {
        return realm;
    }

    /** Returns the realm's name, or null if the name has none. */
    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public void setRealm(String realm) throws RealmException {
        this.realm = new Realm(realm);
    }

    /** The default salt of RFC 4120: the realm, then each component. */
    public String getSalt() {
        // For the name host/h in realm R the salt is Rhosth; with no realm, only the components
        // are joined.
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm.toString());
        for (String name : nameStrings) {
            salt.append(name);
        }
        return salt.toString();
    }

    /** True if the components are the same and the realms, where both have one. */
    public boolean match(PrincipalName other) {
        // For example, a@R matches a with no realm but not a@S.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrincipalName)) {
            return false;
        }
        PrincipalName name = (PrincipalName) other;
        return Arrays.equals(nameStrings, name.nameStrings)
                && (realm == null ? name.realm == null : realm.equals(name.realm));
    }

    @Override
    public int hashCode() {
        // Only the components are hashed, so names that are equal under equals hash alike whatever
        // their realm or type.
        return Arrays.hashCode(nameStrings);
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        // The name type is not shown, so parsing this text back with the one-argument constructor
        // gives KRB_NT_PRINCIPAL.
        return realm == null ? name : name + "@" + realm;
    }
}
