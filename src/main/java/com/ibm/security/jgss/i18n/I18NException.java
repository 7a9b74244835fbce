/*
 * Static helpers that never return normally. Each looks up a message by key in the exception
 * PropertyResource and throws the named exception type with that text. When the key has no entry,
 * the key itself becomes the message.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

import java.io.IOException;

/**
 * Throws exceptions whose messages come from the exception resource.
 */
public final class I18NException {

    private I18NException() {
    }

    private static String message(String key, Object[] arguments) {
        PropertyResource resource = PropertyResource.getExceptionInstance();
        // Null arguments select a plain lookup, so the text never passes through MessageFormat.
        // Otherwise placeholders such as {0} are filled from the array in order.
        return arguments == null ? resource.getString(key)
                : resource.getFormattedString(key, arguments);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] arguments)
            throws GSSException {
        // The major and minor codes pass through unchanged; only the message is localized.
        throw new GSSException(major, minor, message(key, arguments));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] arguments) throws IOException {
        throw new IOException(message(key, arguments));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] arguments) {
        throw new IllegalArgumentException(message(key, arguments));
    }

    public static void throwUnsupportedOperationException(String key) {
        throwUnsupportedOperationException(key, null);
    }

    public static void throwUnsupportedOperationException(String key, Object[] arguments) {
        throw new UnsupportedOperationException(message(key, arguments));
    }

    public static void throwRuntimeException(String key) {
        throwRuntimeException(key, null);
    }

    public static void throwRuntimeException(String key, Object[] arguments) {
        throw new RuntimeException(message(key, arguments));
    }
}
