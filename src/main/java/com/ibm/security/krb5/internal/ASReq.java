/*
 * Encodes an AS-REQ: the padata list and request body go into fixed context-tagged fields, wrapped
 * in the APPLICATION 10 tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.util.Arrays;

/**
 * The AS-REQ of RFC 4120 ([APPLICATION 10] KDC-REQ).
 */
public class ASReq {

    private final PAData[] paData;
    public final KDCReqBody reqBody;

    public ASReq(PAData[] paData, KDCReqBody reqBody) {
        this.paData = paData;
        this.reqBody = reqBody;
    }

    public byte[] asn1Encode() {
        byte[] pa = paData == null ? null
                : KerberosDer.sequenceOf(Arrays.stream(paData).map(PAData::asn1Encode).toArray(byte[][]::new));
        // The leading null leaves out tag [0], so pvno 5 goes in [1], msg-type 10 in [2], padata
        // in [3] and the body in [4]; a null paData omits [3].
        byte[] fields = KerberosDer.writeFields(null, KerberosDer.integer(5), KerberosDer.integer(10), pa,
                reqBody.asn1Encode());
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 10), fields).toByteArray();
    }
}
