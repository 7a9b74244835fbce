/*
 * Wrap token whose input comes from an InputStream instead of a byte array. The constructor stores
 * the stream and rejects null; copy then reads one whole token with readToken and passes it
 * through the same decryptToken step as the array-based parent.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class is responsible for creating a
 * Kerberos V5 wrap token from an existing
 * token stream.
 *
 */
class Krb5WrapTokenStream extends Krb5WrapToken
{
    private InputStream stream;

    private static final String[] STRINGS = {
	unscramble(""), unscramble("")
    };

    // Reverses the XOR scrambling of the string constants.
    private static String unscramble(String s)
    {
	char[] chars = s.toCharArray();
	// Same scheme as the parent's helper but with a different set of five keys.
	for (int i = 0; i < chars.length; i++)
	{
	    int key;
	    switch (i % 5)
	    {
		case 0:
		    key = 94;
		    break;
		case 1:
		    key = 78;
		    break;
		case 2:
		    key = 101;
		    break;
		case 3:
		    key = 125;
		    break;
		default:
		    key = 124;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }

    protected Krb5WrapTokenStream(int mode, InputStream is,
	     MessageProp prop,
	     int seqNr, boolean useConfidentiality, EncryptionKey key2,
	     byte[] flags)
	throws GSSException
    {
	super(mode, prop, seqNr, useConfidentiality, key2, flags);
	if (is != null)
	    stream = is;
	else
	{
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		STRINGS[1]);
	}
    }

    @Override
    Krb5Token copy() throws GSSException
    {
	if (mode != 2)
	{
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		STRINGS[0],
		new Integer[] { new Integer(mode) });
	}

	// The stream is read only when copy is called, and only in mode 2.
	byte[] theToken = readToken(stream);
	return decryptToken(theToken);
    }
}
