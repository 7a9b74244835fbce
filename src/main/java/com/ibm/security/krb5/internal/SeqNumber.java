package com.ibm.security.krb5.internal;

/**
 * A sequence number that steps by one for each message, wrapping at 2^32.
 */
public class SeqNumber {

    private int current;

    public SeqNumber(int initial) {
        current = initial;
    }

    public synchronized int current() {
        return current;
    }

    public synchronized void step() {
        current++;
    }
}
