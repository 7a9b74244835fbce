/*
 * Parses and builds the AP-REP message. Parsing requires the tag [APPLICATION 15] and a msg-type
 * of 15, else Asn1Exception 906, and keeps only the encrypted part. The pvno it reads goes
 * unchecked; encoding writes pvno 5 and msg-type 15 back around that part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The AP-REP of RFC 4120 ([APPLICATION 15]): the encrypted part of the
 * server's answer.
 */
public class APRep {

    public final EncryptedData encPart;

    public APRep(byte[] encoding) throws IOException, Asn1Exception {
        DerValue message = new DerInputStream(encoding).getDerValue();
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 15)) {
            throw new Asn1Exception(906);
        }
        DerInputStream[] fields = KerberosDer.readFields(message.getData(), 3, 0, 1, 2);
        if (fields[1].getInteger() != 15) {
            throw new Asn1Exception(906);
        }
        encPart = new EncryptedData(fields[2]);
    }

    public byte[] asn1Encode() {
        byte[] fields = KerberosDer.writeFields(KerberosDer.integer(5), KerberosDer.integer(15),
                encPart.asn1Encode());
        // The three fields are wrapped in the constructed application tag 15 as a single DER
        // value.
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 15), fields).toByteArray();
    }
}
