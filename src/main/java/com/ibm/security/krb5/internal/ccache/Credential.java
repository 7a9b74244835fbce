/*
 * Holds one cache entry in final fields; CredentialsWriter writes them in the order they are
 * declared, client first and secondTicket last.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a cache file: client, server, session key, times,
 * flags, addresses, authorization data and the tickets.
 */
public class Credential {

    public final PrincipalName client;
    public final PrincipalName server;
    public final EncryptionKey key;
    /**
     * CredentialsWriter stores each of the four times as getTime() over 1000 in an int, and writes
     * a null time as 0.
     */
    public final KerberosTime authTime;
    public final KerberosTime startTime;
    public final KerberosTime endTime;
    public final KerberosTime renewTill;
    public final boolean isSKey;
    public final TicketFlags flags;
    /**
     * May be null, as may authorizationData; the writer then writes a count of 0.
     */
    public final HostAddresses cAddr;
    public final AuthorizationData authorizationData;
    /**
     * Either ticket may be null; the writer then writes it as an empty byte string.
     */
    public final Ticket ticket;
    public final Ticket secondTicket;

    /**
     * Stores each argument as given, without checks or copies.
     */
    public Credential(PrincipalName client, PrincipalName server, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, boolean isSKey, TicketFlags flags, HostAddresses cAddr,
            AuthorizationData authorizationData, Ticket ticket, Ticket secondTicket) {
        this.client = client;
        this.server = server;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isSKey = isSKey;
        this.flags = flags;
        this.cAddr = cAddr;
        this.authorizationData = authorizationData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
