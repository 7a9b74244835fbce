package com.ibm.security.krb5;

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
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            realm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        this.nameStrings = name.split("/", -1);
        this.nameType = nameType;
    }

    public PrincipalName(String[] nameStrings, int nameType) {
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
    }

    /** Reads the DER PrincipalName of RFC 4120; the realm travels beside it. */
    public PrincipalName(DerInputStream in, Realm realm) throws IOException, Asn1Exception {
        int type = 0;
        String[] names = null;
        for (DerValue field : in.getSequence(2)) {
            switch (field.getTag() & 0x1F) {
            case 0:
                type = field.getData().getInteger();
                break;
            case 1:
                DerValue[] strings = field.getData().getSequence(2);
                names = new String[strings.length];
                for (int i = 0; i < strings.length; i++) {
                    names[i] = new DerInputStream(strings[i].toByteArray()).getGeneralString();
                }
                break;
            default:
                throw new Asn1Exception(906);
            }
        }
        if (names == null) {
            throw new Asn1Exception(906);
        }
        this.nameType = type;
        this.nameStrings = names;
        this.realm = realm;
    }

    public byte[] asn1Encode() {
        DerOutputStream type = new DerOutputStream();
        type.putInteger(nameType);
        DerValue[] strings = new DerValue[nameStrings.length];
        for (int i = 0; i < nameStrings.length; i++) {
            strings[i] = new DerValue(DerValue.tag_GeneralString,
                    nameStrings[i].getBytes(StandardCharsets.UTF_8));
        }
        DerOutputStream names = new DerOutputStream();
        names.putSequence(strings);
        DerOutputStream fields = new DerOutputStream();
        fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), type);
        fields.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), names);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, fields);
        return out.toByteArray();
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
        StringBuilder salt = new StringBuilder(realm == null ? "" : realm.toString());
        for (String name : nameStrings) {
            salt.append(name);
        }
        return salt.toString();
    }

    /** True if the components are the same and the realms, where both have one. */
    public boolean match(PrincipalName other) {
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
        return Arrays.hashCode(nameStrings);
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}
