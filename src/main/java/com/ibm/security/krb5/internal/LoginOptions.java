package com.ibm.security.krb5.internal;

/**
 * The ticket options asked for at login, by KDC option bit: forwardable
 * (1), proxiable (3), allow-postdate (5), renewable (8).
 */
public class LoginOptions extends KerberosFlags {
}
