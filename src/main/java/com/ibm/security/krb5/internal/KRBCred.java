/*
 * Validates a KRB-CRED encoding and keeps it as bytes, handing out copies on request; no field is
 * decoded into objects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KRB-CRED message of RFC 4120 ([APPLICATION 22]) that carries
 * delegated credentials; it keeps its DER encoding for asn1Encode.
 */
public class KRBCred {

    private final byte[] encoding;

    public KRBCred(byte[] encoding) throws IOException, Asn1Exception {
        DerValue message = new DerInputStream(encoding).getDerValue();
        // Besides the APPLICATION 22 tag, all four fields [0] to [3] must be present and msg-type
        // [1] must equal 22, else 906.
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 22)
                || KerberosDer.readFields(message.getData(), 4, 0, 1, 2, 3)[1].getInteger() != 22) {
            throw new Asn1Exception(906);
        }
        this.encoding = message.toByteArray();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return encoding.clone();
    }
}
