package com.ibm.security.krb5.internal;

/**
 * The PA-ENC-TS-ENC of RFC 4120: the client's current time, for
 * encrypted-timestamp pre-authentication.
 */
public class PAEncTSEnc {

    private final KerberosTime timestamp = new KerberosTime(true);

    public byte[] asn1Encode() {
        return KerberosDer.writeFields(timestamp.asn1Encode(), KerberosDer.integer(timestamp.getMicroSeconds()));
    }
}
