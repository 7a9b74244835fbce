package com.ibm.security.jgss.i18n;

/**
 * A source of localizable messages, looked up by key.
 */
public interface I18NResource {

    /** Returns the message for the key, or the key itself if there is none. */
    String getString(String key);

    /** Returns the message for the key with the arguments formatted into it. */
    String getFormattedString(String key, Object[] arguments);
}
