package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the platform's default charset is an alternate one that
 * does not encode ASCII text as ASCII bytes (such as EBCDIC).
 */
public final class PlatformCharset {

    private PlatformCharset() {
    }

    public static boolean isAlternate() {
        return "A".getBytes(Charset.defaultCharset())[0] != 'A';
    }
}
