/*
 * Builds and checks Kerberos V5 wrap tokens in three modes fixed at construction. In mode 1,
 * encode builds a header and a keyed checksum over that header and the stored data, then passes
 * them to wrapToken. In mode 2, copy unwraps the stored bytes and decryptToken parses them into a
 * new mode-3 token. In mode 3, feed recomputes the checksum over the saved header and the supplied
 * data and compares it with the received digest, and finish returns the saved data copy.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class is responsible for creating a Kerberos V5 wrap token.
 *
 */
class Krb5WrapToken extends Token
{
    /**
     * Holds the application or received bytes; after setToken the slice starts at tokenOffset,
     * which is 0 whenever the input had to be copied.
     */
    private byte[] token;
    private int tokenOffset, tokenLength;   // this is a pointer to the payload!

    // copy of the payload, kept in decrypted mode
    private byte[] dataCopy;

    // the received token header, which the checksum covers with the data
    private byte[] tokenHeader;

    /**
     * Texts for thrown exceptions and debug output, each run through unscramble once when the
     * class loads and picked by index.
     */
    private static final String[] STRINGS = {
	unscramble(""), unscramble(""), unscramble(""), unscramble(""),
	unscramble(""), unscramble(""), unscramble(""), unscramble(""),
	unscramble(""), unscramble(""), unscramble(""), unscramble(""),
	unscramble(""), unscramble(""), unscramble(""), unscramble(""),
	unscramble(""), unscramble(""), unscramble("")
    };

    // Reverses the XOR scrambling of the string constants.
    private static String unscramble(String s)
    {
	char[] chars = s.toCharArray();
	// Each char is XORed with one of five fixed keys chosen by its index modulo 5, so index 7 uses
	// the case-2 key; XOR undoes itself, so running the same pass twice gives the input back.
	for (int i = 0; i < chars.length; i++)
	{
	    int key;
	    switch (i % 5)
	    {
		case 0:
		    key = 70;
		    break;
		case 1:
		    key = 25;
		    break;
		case 2:
		    key = 56;
		    break;
		case 3:
		    key = 109;
		    break;
		default:
		    key = 33;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }

    protected Krb5WrapToken(int mode, byte[] appData, int offset, int length,
	     MessageProp prop, int seqNr, boolean useConfidentiality,
	     EncryptionKey key2, byte[] flags)
	throws GSSException
    {
	super(mode, prop, seqNr, useConfidentiality, key2, flags);
	setToken(appData, offset, length, flags);
    }

    /**
     * Leaves token unset, for subclasses that supply their data another way, such as the
     * stream-based subclass.
     */
    protected Krb5WrapToken(int mode, MessageProp prop, int seqNr,
	     boolean useConfidentiality, EncryptionKey key2, byte[] flags)
	throws GSSException
    {
	super(mode, prop, seqNr, useConfidentiality, key2, flags);
    }

    /**
     * Called only by decryptToken, to build the mode-3 token that carries the received digest and
     * header for feed to check.
     */
    private Krb5WrapToken(int mode, byte[] appData, int offset, int length,
	     MessageProp prop, int seqNr, boolean useConfidentiality,
	     EncryptionKey key2,
	     byte[] flags,
	     byte[] digest, byte[] header)
	throws GSSException
    {
	super(mode, prop, seqNr, useConfidentiality, key2, header, digest, flags);
	setToken(appData, offset, length, header);
    }
    
    
    private void setToken(byte[] appData, int offset, int length, byte[] header) throws GSSException
    {
	if (appData == null)
	{
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		    STRINGS[16]);
	}

	token = appData;
	tokenOffset = offset;
	tokenLength = length;

	// A copy is made unless the slice is the whole array: for a 10-byte array, offset 2 and length
	// 5 give 8 != 5, so five bytes are copied and tokenOffset becomes 0, while offset 0 and length
	// 10 keep the caller's array itself.
	if (offset != 0 || (appData.length-offset) != length)
	{
	    // Rejects a slice that runs past the end, e.g. length 12 from offset 0 of a 10-byte array.
	    if ((appData.length-offset) < length)
	    {
		I18NException.throwGSSException(GSSException.FAILURE, 0,
			STRINGS[15],
			new Integer[] { new Integer(appData.length),
			    new Integer(offset),
			    new Integer(length)
			});
	    }

	    byte[] newAppData = new byte[length];
	    System.arraycopy(appData, offset, newAppData, 0, length);
	    token = newAppData;
	    tokenOffset = 0;
	}
	// A null header leaves any earlier tokenHeader in place.
	if (header != null)
	{
	    tokenHeader = header;
	}
	
	// In mode 3 the data is copied once more into dataCopy, which finish hands back.
	if (mode == 3)
	{
	    dataCopy = new byte[tokenLength];
	    System.arraycopy(token, tokenOffset, dataCopy, 0, tokenLength);
	}
    }

    @Override
    byte[] encode() throws GSSException
    {
    	// Only mode-1 tokens can be encoded; other modes fail with UNAVAILABLE.
    	if (mode != 1)
    	{
    	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
    		    STRINGS[1],
    		    new Integer[] { new Integer(mode) });
    	}

        try
        {
            if (debug.on(Debug.OPTS_CAT_MARSHAL))
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[4] + tokenLength + STRINGS[0] + tokenOffset + STRINGS[3]);
                debug.out(Debug.OPTS_CAT_MARSHAL, token);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] header = buildHeader();

            // The written bytes are the header followed by the checksum, while the checksum covers
            // both the header and the token data.
            bos.write(header);

            int keyUsage = confidential ? 25 : 23;

            byte[] cksum = checksum(header, token, key2, keyUsage, true);

            bos.write(cksum);

            return wrapToken(bos.toByteArray());
        }
        catch (GSSException e)
        {
            // A GSSException passes through unchanged; any other exception is reported as FAILURE
            // with its text.
            throw e;
        }
        catch (Exception e)
	    {
	        I18NException.throwGSSException(GSSException.FAILURE, 0,
					    STRINGS[2],
					    new String[] { e.toString() });
	        // This return only satisfies the compiler, which does not treat the helper call as
	        // ending the method.
	        return null;
	    }
    }

    @Override
    Krb5Token copy() throws GSSException
    {
	if (mode != 2)
	{
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    STRINGS[6],
					    new Integer[] { new Integer(mode) });
	}

	if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
	{
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[5]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
	}

	// The stored slice is unwrapped first, and the inner bytes are then parsed into a new mode-3
	// token.
	return decryptToken(unwrapToken(token, tokenOffset, tokenLength));
    }

    protected Krb5Token decryptToken(byte[] appData)
	throws GSSException
    {
	try
	{
	    ParsedToken2 parsedTok = parseToken(appData);
	    
            // recover the sequence number
	    int actualSeqNr = new SequenceNumberProtector().decodeSeqNumber(
		    parsedTok.getSequenceNumber(), confidential, key2);
	    
	    MessageProp msgProp = new MessageProp(false);
	    // The new token keeps the parsed flags and digest, so feed can later check data against
	    // that digest.
	    return new Krb5WrapToken(3,
				     appData, 0, appData.length,
				     msgProp, actualSeqNr,
				     confidential, key2,
				     parsedTok.getFlags(),
				     parsedTok.getDigest(),
				     parsedTok.getPayload());
	}
	catch (GSSException e)
	{
	    throw e;
	}
	catch (Exception e)
	{
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		    STRINGS[18],
		    new String[] { e.toString() });
	    return null;
	}
    }

    @Override
    void feed(byte[] data, int offset, int len)
	    throws GSSException
    {
	if (mode != 3)
	{
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		    STRINGS[7],
		    new Integer[] { new Integer(mode) });
	}

	// Only len bytes from offset are used; the checksum runs over the saved tokenHeader followed
	// by this slice, keyed with key2.
	byte[] payload = new byte[len];
	System.arraycopy(data, offset, payload, 0, len);

	int keyUsage = confidential ? 23 : 25;

        byte[] cksum = checksum(tokenHeader, payload, key2, keyUsage, true);

	if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
	{
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[10] +
		Thread.currentThread().getName() +
		STRINGS[14]);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[9]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, cksum);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[12]);	    
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, payload);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[8] + key2.getEType());

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[13] + keyUsage);	    
	}
	// MessageDigest.isEqual returns false on any byte or length difference, reported as BAD_MIC; a
	// match returns normally.
	if (!MessageDigest.isEqual(cksum, digest))
	{
	    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
					    STRINGS[11]);
	}
    }

    @Override
    byte[] finish() throws GSSException
    {
	// Returns the dataCopy array itself, not a fresh copy, so changes made by the caller show in
	// later calls.
	if (mode == 3)
	{
	    return dataCopy;
	}
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		STRINGS[17],
		new Integer[] { new Integer(mode) });
	return null;
    }
}
