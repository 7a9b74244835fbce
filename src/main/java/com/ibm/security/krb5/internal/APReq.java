/*
 * Parses and builds the AP-REQ message with its options, ticket and encrypted authenticator.
 * Parsing requires the tag [APPLICATION 14] and msg-type 14, else Asn1Exception 906, and ignores
 * the pvno it reads. Encoding writes pvno 5 and msg-type 14, followed by the three parts in that
 * order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The AP-REQ of RFC 4120 ([APPLICATION 14]): options, the ticket and the
 * encrypted authenticator.
 */
public class APReq {

    public final APOptions apOptions;
    public final Ticket ticket;
    public final EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        // A null options value becomes an empty APOptions, so asn1Encode has options to write.
        this.apOptions = apOptions == null ? new APOptions() : apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws IOException, Asn1Exception, RealmException {
        DerValue message = new DerInputStream(encoding).getDerValue();
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 14)) {
            throw new Asn1Exception(906);
        }
        DerInputStream[] fields = KerberosDer.readFields(message.getData(), 5, 0, 1, 2, 3, 4);
        if (fields[1].getInteger() != 14) {
            throw new Asn1Exception(906);
        }
        apOptions = new APOptions(fields[2]);
        ticket = new Ticket(fields[3]);
        authenticator = new EncryptedData(fields[4]);
    }

    public byte[] asn1Encode() {
        // The authenticator is written as the EncryptedData it already holds; nothing is encrypted
        // here, so the caller encrypts it beforehand.
        byte[] fields = KerberosDer.writeFields(KerberosDer.integer(5), KerberosDer.integer(14),
                apOptions.asn1Encode(), ticket.asn1Encode(), authenticator.asn1Encode());
        return new DerValue(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 14), fields).toByteArray();
    }
}
