/*
 * Holds a ticket together with its client name, server name and session key. Each is stored as
 * passed in and handed back by the getters without copying.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * A ticket with its client, its server and the session key.
 */
public class Credentials {

    final Ticket ticket;
    final PrincipalName client;
    final PrincipalName server;
    /**
     * The caller shares this key object, so calling destroy on it elsewhere also zeroes the key
     * that getSessionKey returns.
     */
    final EncryptionKey sessionKey;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
