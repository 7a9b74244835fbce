/*
 * Reads a MIC token from a caller's InputStream instead of a byte array. The constructor runs
 * MicToken's setup and then keeps the stream. copy, allowed only in mode 2, reads one token and
 * passes it to MicToken.decode. decode rejects any sealing algorithm other than 4, recovers the
 * sequence number and returns a new mode 3 token ready for verify.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamWrapToken extends MicToken
{
    /**
     * Set only when non-null, because the constructor throws otherwise.
     */
    private InputStream stream;
    private static final String[] messages;
    
    protected InputStreamWrapToken(int mode, InputStream istrm, MessageProp prop, int sequenceNumber, boolean srcToDest, EncryptionKey key, Context2 context) throws GSSException
    {
        super(mode, prop, sequenceNumber, srcToDest, key, context);
        if (istrm != null)
        {
            stream = istrm;
        } else
        {
            // Here the null-stream text sits at index 1 and the wrong-mode text used by copy at
            // index 0, the reverse of InputStreamToken.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }
    }

    @Override
    Krb5Token copy()
        throws GSSException
    {
        if (mode != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] {
                new Integer(mode)
            });
        }
        return decode(readToken(stream));
    }

    // Message texts are stored XOR-masked
    private static String unmask(String text)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // Uses the same five-position cycling scheme as the other token classes but with its
            // own key values, so a masked table only unmasks correctly in its own class.
            switch (i % 5)
            {
            case 0:
                key = 67;
                break;
            case 1:
                key = 35;
                break;
            case 2:
                key = 64;
                break;
            case 3:
                key = 63;
                break;
            default:
                key = 32;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static 
    {
		// The table is built inline in the static initializer, so it exists before any constructor
		// or copy call can throw with it.
		String[] result = new String[2];
		result[0] = unmask("");
		result[1] = unmask("");
		messages = result;
    }
}
