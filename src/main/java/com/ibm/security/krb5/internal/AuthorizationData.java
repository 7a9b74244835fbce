/*
 * Holds a list of ad-type/ad-data entries and converts it to and from a DER SEQUENCE OF two-field
 * SEQUENCEs.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * The AuthorizationData of RFC 4120: a list of entries.
 */
public class AuthorizationData {

    private final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        // Only the array is copied; the entries in it are shared with the caller.
        this.entries = entries.clone();
    }

    /** Reads the DER SEQUENCE OF { ad-type [0], ad-data [1] }. */
    public AuthorizationData(DerInputStream in) throws IOException, Asn1Exception {
        DerValue[] items = in.getSequence(2);
        entries = new AuthorizationDataEntry[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each item is encoded back to bytes and read afresh as a SEQUENCE whose [0] and [1]
            // are both required; any other tag throws 906.
            DerInputStream[] fields = KerberosDer.readFields(new DerInputStream(items[i].toByteArray()), 2, 0, 1);
            entries[i] = new AuthorizationDataEntry(fields[0].getInteger(), fields[1].getOctetString());
        }
    }

    public byte[] asn1Encode() {
        return KerberosDer.sequenceOf(Arrays.stream(entries).map(entry -> KerberosDer.writeFields(
                KerberosDer.integer(entry.adType), KerberosDer.octets(entry.adData))).toArray(byte[][]::new));
    }

    public AuthorizationDataEntry[] getEntries() {
        // Returns a new array, so callers cannot reorder or replace the stored entries.
        return entries.clone();
    }
}
