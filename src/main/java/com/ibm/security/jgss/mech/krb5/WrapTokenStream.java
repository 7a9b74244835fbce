/*
 * Reads a wrap token from an InputStream instead of an in-memory array. The constructor rejects a
 * null stream, and nothing is read until copy is called in mode 2. copy then reads one token with
 * readToken and passes it to the inherited unwrap, which returns a mode 3 token that can be fed
 * and finished like any WrapToken2.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapTokenStream extends WrapToken2 {
    private InputStream stream;

    protected WrapTokenStream(int mode, InputStream stream, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key2, byte[] flags) throws GSSException {
        super(mode, prop, seqNumber, confidential, key2, flags);
        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    Krb5Token copy() throws GSSException {
        if (this.mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(this.mode)});
        }
        // The stream is read here, not at construction, so the read happens only once the mode
        // check has passed.
        byte[] token = readToken(this.stream);
        return this.unwrap(token);
    }

    /**
     * This table is separate from the private one in WrapToken2, so indexes 0 and 1 refer to this
     * class's own messages.
     */
    private static final String[] messages;

    // Decodes the message table: each char is XORed with a five-value rolling key.
    static {
        String[] encoded = {"", ""};
        int[] key = {74, 49, 67, 1, 10};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            for (int j = 0; j < charArray.length; j++) {
                charArray[j] = (char) (charArray[j] ^ key[j % 5]);
            }
            strings[n] = new String(charArray).intern();
        }
        messages = strings;
    }
}
