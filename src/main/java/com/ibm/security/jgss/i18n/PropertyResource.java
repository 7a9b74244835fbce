package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Messages read from a .properties file beside this class: one file for
 * general text and one for exception messages.
 */
public class PropertyResource implements I18NResource {

    private static final PropertyResource GENERAL = new PropertyResource("General.properties");
    private static final PropertyResource EXCEPTION = new PropertyResource("Exception.properties");

    private final Properties messages = new Properties();

    private PropertyResource(String fileName) {
        try (InputStream in = PropertyResource.class.getResourceAsStream(fileName)) {
            if (in != null) {
                messages.load(in);
            }
        } catch (IOException e) {
            messages.clear();
        }
    }

    /** Returns the resource of general text. */
    public static PropertyResource getGeneralInstance() {
        return GENERAL;
    }

    /** Returns the resource of exception messages. */
    public static PropertyResource getExceptionInstance() {
        return EXCEPTION;
    }

    @Override
    public String getString(String key) {
        return messages.getProperty(key, key);
    }

    @Override
    public String getFormattedString(String key, Object[] arguments) {
        return MessageFormat.format(getString(key), arguments);
    }
}
