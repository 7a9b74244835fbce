package com.ibm.security.krb5.internal.util;

/**
 * Whether strings become bytes in the platform's alternate charset (see
 * {@link PlatformCharset}) rather than the usual one.
 */
public final class EncodingPolicy {

    private EncodingPolicy() {
    }

    public static boolean useAlternateEncoding() {
        return PlatformCharset.isAlternate();
    }
}
