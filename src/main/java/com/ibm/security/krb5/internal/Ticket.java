/*
 * Parses a DER Ticket, checks its outer application tag and keeps the exact bytes read. It exposes
 * the server principal, built from the realm and sname fields, and the encrypted part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The Ticket of RFC 4120 ([APPLICATION 1]): the server's realm and name and
 * the encrypted part; it keeps its DER encoding for asn1Encode.
 */
public class Ticket {

    private final byte[] encoding;
    public final PrincipalName sname;
    public final EncryptedData encPart;

    public Ticket(byte[] encoding) throws IOException, Asn1Exception, RealmException {
        this(new DerInputStream(encoding));
    }

    public Ticket(DerInputStream in) throws IOException, Asn1Exception, RealmException {
        DerValue ticket = in.getDerValue();
        // The bytes are kept before any checks, so asn1Encode gives back the input unchanged
        // rather than a re-encoding.
        encoding = ticket.toByteArray();
        if (ticket.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1)) {
            throw new Asn1Exception(906);
        }
        DerInputStream[] fields = KerberosDer.readFields(ticket.getData(), 4, 0, 1, 2, 3);
        sname = new PrincipalName(fields[2], new Realm(fields[1].getGeneralString()));
        encPart = new EncryptedData(fields[3]);
    }

    /**
     * Returns a copy, so callers cannot alter the stored encoding.
     */
    public byte[] asn1Encode() {
        return encoding.clone();
    }
}
