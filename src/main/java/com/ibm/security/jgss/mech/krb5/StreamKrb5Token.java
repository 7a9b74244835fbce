package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token whose encoded form is read from an InputStream.
 */
class StreamKrb5Token extends KerberosWrapToken {

    /* Stream from which the encoded token is read */
    private java.io.InputStream stream;

    /* Creates a token that reads its encoded form from the given stream. */
    protected StreamKrb5Token(int role,
                              byte[] flags,
                              java.io.InputStream is,
                              MessageProp msgProp,
                              int sequenceNumber,
                              boolean localIsInitiator,
                              EncryptionKey subSessionKey)
    throws GSSException {
        super(role,
              flags,
              msgProp,
              sequenceNumber,
              localIsInitiator,
              subSessionKey);

        if (is != null) {
            stream = is;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,
              MINOR_CODE, messages[2]);
        }
    }

    /**
     * Reads the encoded token from the stream and decodes it.
     * <br>
     * The token state must be 2.
     * @return the decoded token.
     * @exception GSSException If the state is wrong or the stream cannot be read.
     */
    @Override
    Krb5Token unwrap() throws GSSException {

        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
              MINOR_CODE, messages[0], new Integer[] {new Integer(tokenType)});
        }

        // Read the encoded token from the stream.
        byte[] buf = null;
        try {
            buf = stream.readAllBytes();
        } catch (java.io.IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
              MINOR_CODE, messages[1]);
        }

        return decode(buf);
    }

    /* Decodes a string constant. */
    private static String decodeString(String encoded) {
        int[] key = {68, 31, 38, 4, 30};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /* Minor status code used for thrown exceptions. */
    private static final int MINOR_CODE = 0;
    private static final String[] messages = {
        decodeString(""),
        decodeString(""),
        decodeString("")
    };
}
