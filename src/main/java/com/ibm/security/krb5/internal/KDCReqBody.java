/*
 * Holds the fields of a KDC request body and encodes them as a DER SEQUENCE, which ASReq places in
 * its request. Optional parts may be null and are then left out of the encoding; options, realm,
 * till and eTypes must be non-null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.util.Arrays;

/**
 * The KDC-REQ-BODY of RFC 4120.
 */
public class KDCReqBody {

    private final KDCOptions options;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    /**
     * Readable by callers; it is sent as field [7].
     */
    public final int nonce;
    private final int[] eTypes;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // The etype array is copied, so later changes by the caller do not alter the request.
        this.eTypes = eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public byte[] asn1Encode() {
        byte[] tickets = additionalTickets == null ? null : KerberosDer.sequenceOf(
                Arrays.stream(additionalTickets).map(Ticket::asn1Encode).toArray(byte[][]::new));
        // Argument position is the context tag: options [0], cname [1], realm [2], sname [3], from
        // [4], till [5], rtime [6], nonce [7], etypes [8], addresses [9], enc-authorization-data
        // [10], additional tickets [11]. The etypes keep the caller's order, so {18, 17} encodes
        // as SEQUENCE { INTEGER 18, INTEGER 17 }.
        return KerberosDer.writeFields(
                options.asn1Encode(),
                cname == null ? null : cname.asn1Encode(),
                KerberosDer.string(realm.toString()),
                sname == null ? null : sname.asn1Encode(),
                from == null ? null : from.asn1Encode(),
                till.asn1Encode(),
                rtime == null ? null : rtime.asn1Encode(),
                KerberosDer.integer(nonce),
                KerberosDer.sequenceOf(Arrays.stream(eTypes).mapToObj(KerberosDer::integer).toArray(byte[][]::new)),
                addresses == null ? null : addresses.asn1Encode(),
                encAuthorizationData == null ? null : encAuthorizationData.asn1Encode(),
                tickets);
    }
}
