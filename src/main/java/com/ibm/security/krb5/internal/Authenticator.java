/*
 * Builds an authenticator from its parts or from its DER bytes, and encodes it back under the
 * APPLICATION 2 tag. Decoding splits the SEQUENCE into nine context-tagged fields and turns each
 * into a typed value, with absent optional fields left null. Encoding writes the same fields by
 * position and leaves null ones out, so a decoded object encodes with the same fields present.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The Authenticator of RFC 4120 ([APPLICATION 2]).
 */
public class Authenticator {

    public final Realm crealm;
    public final PrincipalName cname;
    public final Checksum cksum;
    public final int cusec;
    public final KerberosTime ctime;
    public final EncryptionKey subKey;
    public final Integer seqNumber;
    public final AuthorizationData authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Authenticator(byte[] encoding) throws IOException, Asn1Exception, RealmException {
        DerValue message = new DerInputStream(encoding).getDerValue();
        // Any other outer tag is rejected with 906, the code Krb5 maps to ASN1_BAD_ID.
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 2)) {
            throw new Asn1Exception(906);
        }
        // Fields [0] to [8]; [0], [1], [2], [4] and [5] must be present, so a missing realm, name,
        // cusec or ctime fails here with 906.
        DerInputStream[] fields = KerberosDer.readFields(message.getData(), 9, 0, 1, 2, 4, 5);
        crealm = new Realm(fields[1].getGeneralString());
        // cname is read against the realm decoded just before, so crealm must be set first.
        cname = new PrincipalName(fields[2], crealm);
        cksum = fields[3] == null ? null : new Checksum(fields[3]);
        cusec = fields[4].getInteger();
        ctime = new KerberosTime(fields[5]);
        subKey = fields[6] == null ? null : new EncryptionKey(fields[6]);
        seqNumber = fields[7] == null ? null : fields[7].getInteger();
        authorizationData = fields[8] == null ? null : new AuthorizationData(fields[8]);
    }

    public byte[] asn1Encode() {
        // Position is the tag: [0] is the fixed version 5, crealm goes in [1] as a GeneralString,
        // and the rest follow in order up to authorization data in [8].
        byte[] fields = KerberosDer.writeFields(KerberosDer.integer(5), KerberosDer.string(crealm.toString()),
                cname.asn1Encode(), cksum == null ? null : cksum.asn1Encode(), KerberosDer.integer(cusec),
                ctime.asn1Encode(), subKey == null ? null : subKey.asn1Encode(),
                seqNumber == null ? null : KerberosDer.integer(seqNumber),
                authorizationData == null ? null : authorizationData.asn1Encode());
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 2), fields).toByteArray();
    }
}
