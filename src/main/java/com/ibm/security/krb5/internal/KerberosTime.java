package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time: milliseconds since the epoch, sent as a GeneralizedTime
 * "YYYYMMDDHHMMSSZ" of whole seconds.
 */
public class KerberosTime {

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    /** The current time if now is true, else the epoch. */
    public KerberosTime(boolean now) {
        this(now ? System.currentTimeMillis() : 0L);
    }

    /** Reads a GeneralizedTime. */
    public KerberosTime(DerInputStream in) throws IOException {
        this(in.getGeneralizedTime().getTime());
    }

    public long getTime() {
        return millis;
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        return (int) Math.floorMod(millis, 1000L) * 1000;
    }

    public Date toDate() {
        return new Date(millis);
    }

    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(toDate());
        return out.toByteArray();
    }
}
