// Stand-in for the platform's com.ibm.security.util.DerOutputStream: a small DER writer, written here.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Collects DER elements; toByteArray() gives them in the order written.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    private void putValue(byte tag, byte[] content) {
        writeBytes(new DerValue(tag, content).toByteArray());
    }

    public void putOctetString(byte[] octets) {
        putValue(DerValue.tag_OctetString, octets);
    }

    public void putEnumerated(BigInteger value) {
        putValue(DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) {
        putValue(DerValue.tag_ObjectId, oid.encodeContent());
    }

    public void putSequence(DerValue[] values) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (DerValue value : values) {
            content.writeBytes(value.toByteArray());
        }
        putValue(DerValue.tag_Sequence, content.toByteArray());
    }
}
