package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags).
 */
public class TicketFlags extends KerberosFlags {

    private static final int[] LOGIN_FLAGS = {1, 3, 5, 8};

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    public TicketFlags(DerInputStream in) throws IOException {
        super(in);
    }

    /** True if the ticket has each of forwardable, proxiable, may-postdate and renewable that the options ask for. */
    public boolean match(LoginOptions options) {
        for (int bit : LOGIN_FLAGS) {
            if (options.get(bit) && !get(bit)) {
                return false;
            }
        }
        return true;
    }
}
