/*
 * Makes a caller's InputStream the source of an incoming encrypted wrap token. The constructor
 * runs the parent setup and then keeps the stream. copy, allowed only in mode 2, reads one token
 * from the stream and hands it to decodeToken. Error texts come from a static table built once
 * when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamToken extends EncryptedWrapToken {
	
	/**
	 * Set only by the constructor, which throws on null, so a constructed instance always holds a
	 * stream.
	 */
	private InputStream stream;
	private static final String[] messages;
	
	protected InputStreamToken(int mode, 
			      InputStream istrm, 
			      MessageProp prop, 
			      int sequenceNumber, 
			      boolean srcToDest, 
			      EncryptionKey key,
			      Context2 context) throws GSSException
	{
		super(mode, prop, sequenceNumber, srcToDest, key, context);
		
		if (istrm != null)
		{
			this.stream = istrm;
		}
		else
		{
		    // A null stream ends construction with a GSS FAILURE, so copy never reads from a
		    // missing stream.
		    I18NException.throwGSSException(GSSException.FAILURE,0,messages[0]);
		}
	}
	
	/*
	 * Creates a Krb5Token from the token read from the InputStream.
	 * Only valid in mode 2.
	 */
	@Override
	Krb5Token copy() throws GSSException
	{
		// Any mode other than 2 fails, and the rejected mode number is passed as the message
		// argument.
		if (mode != 2) 
		{
			 I18NException.throwGSSException(GSSException.FAILURE,0,messages[1], 
				new Integer[] { new Integer(mode) 
	            }
                   );
		}
				
		return decodeToken(readToken(stream));
	}

     private static final String[] getMessages()
     {
		String[] result = new String[2];
		result[0] = unmask("");
		result[1] = unmask("");
		return result;
     }

     // Message texts are stored XOR-masked
     private static String unmask(String text)
     {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The mask key is chosen by the character's position modulo 5, so the sixth character
			// reuses the first key. Interning returns one shared String instance per text.
			switch (i % 5)
			{
			case 0:
				key = 8;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 7;
				break;
			default:
				key = 116;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
     }
     
     static
     {
          messages = getMessages();
     }
}
