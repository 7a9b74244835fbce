/*
 * Pairs a KRB-SAFE body with its checksum and converts the pair to and from DER under the
 * APPLICATION 20 tag; it neither computes nor verifies the checksum.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB-SAFE message of RFC 4120 ([APPLICATION 20]): a body and its keyed checksum.
 */
public class KRBSafe {

    public final KRBSafeBody safeBody;
    public final Checksum cksum;

    public KRBSafe(KRBSafeBody safeBody, Checksum cksum) {
        this.safeBody = safeBody;
        this.cksum = cksum;
    }

    public KRBSafe(byte[] encoding) throws IOException, Asn1Exception {
        DerValue message = new DerInputStream(encoding).getDerValue();
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 20)) {
            throw new Asn1Exception(906);
        }
        // All four fields are required; [0] must be present but its value is not read, while
        // msg-type [1] must be 20.
        DerInputStream[] fields = KerberosDer.readFields(message.getData(), 4, 0, 1, 2, 3);
        if (fields[1].getInteger() != 20) {
            throw new Asn1Exception(906);
        }
        safeBody = new KRBSafeBody(fields[2]);
        cksum = new Checksum(fields[3]);
    }

    public byte[] asn1Encode() {
        // Writes pvno 5 as [0] and msg-type 20 as [1], then the body as [2] and the checksum as
        // [3].
        byte[] fields = KerberosDer.writeFields(KerberosDer.integer(5), KerberosDer.integer(20),
                safeBody.asn1Encode(), cksum.asn1Encode());
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 20), fields).toByteArray();
    }
}
