/*
 * Holds the fields of a KRB-SAFE body and converts them to and from a DER SEQUENCE, with optional
 * fields null when absent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * The KRB-SAFE-BODY of RFC 4120.
 */
public class KRBSafeBody {

    public final byte[] userData;
    public final KerberosTime timestamp;
    public final Integer usec;
    public final Integer seqNumber;
    public final HostAddress sAddress;
    public final HostAddress rAddress;

    public KRBSafeBody(byte[] userData, KerberosTime timestamp, Integer usec, Integer seqNumber,
            HostAddress sAddress, HostAddress rAddress) {
        // userData must be non-null; it is copied, so later changes to the caller's array do not
        // affect this body.
        this.userData = userData.clone();
        this.timestamp = timestamp;
        this.usec = usec;
        this.seqNumber = seqNumber;
        this.sAddress = sAddress;
        this.rAddress = rAddress;
    }

    public KRBSafeBody(DerInputStream in) throws IOException, Asn1Exception {
        // Six fields [0] to [5]; only user-data [0] is required, so a body carrying just data
        // decodes with the other five null.
        DerInputStream[] fields = KerberosDer.readFields(in, 6, 0);
        userData = fields[0].getOctetString();
        timestamp = fields[1] == null ? null : new KerberosTime(fields[1]);
        usec = fields[2] == null ? null : fields[2].getInteger();
        seqNumber = fields[3] == null ? null : fields[3].getInteger();
        sAddress = fields[4] == null ? null : new HostAddress(fields[4]);
        rAddress = fields[5] == null ? null : new HostAddress(fields[5]);
    }

    public byte[] asn1Encode() {
        // Mirrors the reader: null fields are left out, so data plus a sequence number encodes as
        // just [0] and [3].
        return KerberosDer.writeFields(KerberosDer.octets(userData),
                timestamp == null ? null : timestamp.asn1Encode(),
                usec == null ? null : KerberosDer.integer(usec),
                seqNumber == null ? null : KerberosDer.integer(seqNumber),
                sAddress == null ? null : sAddress.asn1Encode(),
                rAddress == null ? null : rAddress.asn1Encode());
    }
}
