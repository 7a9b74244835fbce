package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapTokenStream2 extends Krb5WrapToken2 {
	private InputStream stream;

	private static final String[] strings;

	static {
		String[] encoded = new String[] { "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}

	// Reverses the XOR obfuscation of the message keys
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 57;
				break;
			case 1:
				mask = 53;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 102;
				break;
			default:
				mask = 122;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	protected Krb5WrapTokenStream2(int mode,
								    InputStream stream,
								    MessageProp mProps,
								    int seqNum, boolean acceptor,
								    EncryptionKey subkey,
								    Context2 settings) throws GSSException
	{
		super(mode, mProps, seqNum, acceptor, subkey, settings);
		if (stream != null) {
			this.stream = stream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
		}
	}
	
	/**
	 * Unwraps the data read from the stream provided to the constructor.
	 * @return a new Krb5Token that has been unwrapped
	 * @throws GSSException if any errors are encountered
	 */
	@Override
	Krb5Token unwrap() throws GSSException {
		// Verify state
		try {
			if (mode != 2) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] {new Integer(mode)});
			}
		} catch (GSSException gsspe) {
			throw gsspe;
		}
		
		// Read the token from the stream, then parse and verify it
		return parseAndVerify(readToken(stream));
	}
}
