package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * The KRB-ERROR message of RFC 4120 ([APPLICATION 30]), read from its DER
 * encoding, which it keeps for asn1Encode.
 */
public class KRBError {

    private final byte[] encoding;
    private int errorCode;
    private PAData[] pa;

    public KRBError(byte[] encoding) throws IOException, Asn1Exception {
        this.encoding = encoding.clone();
        DerValue message = new DerInputStream(encoding).getDerValue();
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30)) {
            throw new Asn1Exception(906);
        }
        DerInputStream[] fields = KerberosDer.readFields(message.getData(), 13, 1, 6);
        if (fields[1].getInteger() != 30) {
            throw new Asn1Exception(906);
        }
        errorCode = fields[6].getInteger();
        byte[] errorData = fields[12] == null ? null : fields[12].getOctetString();
        if (errorData != null) {
            try {
                pa = PAData.parseSequence(new DerInputStream(errorData));
            } catch (IOException | Asn1Exception e) {
                pa = null; // e-data that is not METHOD-DATA
            }
        }
    }

    public byte[] asn1Encode() {
        return encoding.clone();
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The PA data that e-data carries, or null. */
    public PAData[] getPA() {
        return pa == null ? null : pa.clone();
    }

    /** The etype the KDC's ETYPE-INFO2 (or ETYPE-INFO) offers first; 0 if none. */
    public int getEType() {
        return PAData.getPreferredEType(pa);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KRBError && Arrays.equals(encoding, ((KRBError) other).encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
