package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * This class provides a wrapper around a BufferedInputStream so 
 * that kerberos protocol information can be read from it.
 */

public class KrbDataInputStream extends   BufferedInputStream {
private boolean bigEndian = true;
	protected int version =  1283 ;
	private static Charset charset;
	private static final String[] strings;
	static {
		String[] ss = new String[11];
		int i =  0 ;
		String s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		s =  "" ;
		s = decodeString(decodeChars(s));
		ss[i++] = s;
		strings = ss;
		/* Chooses the charset for strings from system properties and the platform. */
		s =  "" ;
		s = decodeString(decodeChars(s));
		if (s.isEmpty()) {
			charset = StandardCharsets.UTF_8; // names hidden: UTF-8, as the ccache format needs
		} else if (System.getProperty(s).equals(decodeString(decodeChars("")))) {
			s =  "" ;
			s = decodeString(decodeChars(s));
			String s2 = System.getProperty(s);
			if (s2 != null && s2.equalsIgnoreCase("")) {
				s =  "" ;
				s = decodeString(decodeChars(s));
				charset = Charset.forName(s);
			} else if (PlatformCharset.isAlternate()) {
				s =  "" ;
				s = decodeString(decodeChars(s));
				charset = Charset.forName(s);
			} else {
				s =  "" ;
				s = decodeString(decodeChars(s));
				charset = Charset.forName(s);
			}
		} else if (PlatformCharset.isAlternate()) {
			s =  "" ;
			s = decodeString(decodeChars(s));
			charset = Charset.forName(s);
		} else {
			s =  "" ;
			s = decodeString(decodeChars(s));
			charset = Charset.forName(s);
		}
	}
	
	/**
	 * Constructs a BufferedInputStream wrapping the specified 
	 * unbuffered stream that is set to big-endian mode.
	 */
	public KrbDataInputStream(InputStream is) {
		super(is);
	}

	/* Reads in multibyte data from the stream that can some times
	   show up in a kerberos protocol packet. Size is how many
	   bytes to read in.
	 */
	public int readInt(int size) throws IOException {
		int result = 0;
		byte[] data = new byte[size];
		if (read (data, 0, size) != size) {
			throw new EOFException();
		}
		for (int i = 0; i < size; i++) {
			if (bigEndian) {
				result |= (data[i] & 0xFF) << (8 * ((size - i) - 1));
			} else {
				result |= (data[i] & 0xFF) << (8 * i);
			}
		}
		return result;
	}

	/* Reads in an unsigned two byte quantity from
	   the stream into an int in the same byte
	   order as readint.
	 */
	public int readUnsignedShort() throws IOException {
		return readTwoBytes();
	}

	/* Reads a four byte big-endian int. */
	public int readInt() throws IOException {			
		return readFourBytes();
	}

	/* Reads the next two bytes from the stream as a
	   short and saves it in version for retrieval.
	 */

	public int readShortValue() throws IOException {
		version = readTwoBytes();
		return version;
	}

	/* Reads 4 bytes from the data stream and returns it as
	   an int in big endian mode.
	 */
	protected int readFourBytes() throws IOException {
		byte [] data = new byte[4];
		if (this.read(data, 0, 4) != 4) {
			throw new EOFException();
		}
		return ((data[3] & 0xFF)) |
			((data[2] & 0xFF) << 8) |
			((data[1] & 0xFF) << 16) |
			((data[0] & 0xFF) << 24);
	}

	/* Reads 2 bytes from the stream and returns it as an int. */
	protected int readTwoBytes() throws IOException {
		byte[] data = new byte[2];
		if (this.read(data, 0, 2) != 2) {
			throw new EOFException();
		}
		return ((data[1] & 0xFF)) |
			((data[0] & 0xFF) << 8);
	}

	/* Reads a byte coded string from the stream. */
	protected String readString() throws IOException {
		byte[] data = readByteArray();
		if (data != null) {
			String string = new String(data, charset);
			if (Krb5Debug.on(Krb5Debug.KDC)) {
				Krb5Debug dbg = new Krb5Debug(strings[1]+Thread.currentThread().getName()+strings[0]);
				dbg.out(Krb5Debug.KDC, strings[2] + string);
			}
			return string;
		}
		return null;
	}

	/* Reads a byte array from the stream. The array is coded
	   in the stream as a 4 byte length followed by that many
	   bytes.
	 */
	protected byte[] readByteArray() throws IOException {
		int length;
		byte[] data = null;
		length = readInt();
		if (length < 0) {
			throw new IOException(strings[3] + length);
		}
		if (length > (this.available())) {
			throw new IOException(strings[10]+ length);
		}
		if (length > 0) {
			data = new byte[length];
			int rd;
			if ((rd = this.read(data, 0, length)) != length) {
				throw new 
					IOException(strings[4]+
						length + strings[8]+ rd + strings[7]);
			}
			if (Krb5Debug.on(Krb5Debug.KDC)) {
				Krb5Debug dbg = new Krb5Debug(strings[9]+Thread.currentThread().getName()+strings[5]);
				dbg.out(Krb5Debug.KDC, strings[6] + 
					new HexDumpEncoder().encodeBuffer(data));
			}
		}
		return data;
	}
/* First step of decoding an encoded literal. */
private static char[] decodeChars(String s) {
	char[] cs = s.toCharArray();
	char[] ds = cs;
	while (true) {
		if (ds.length != 1) {
			break;
		}
		cs = ds;
		if (ds.length == 0) {
			ds = cs;
		} else {
			ds = cs;
			ds[0] ^= 19;
			break;
		}
	}
	return ds;
}
/* Second step of decoding an encoded literal. */
private static String decodeString(char[] cs) {
	char[] ds = cs;
	boolean b = ds.length != 1;
	int i = 0;
	while (!b || i < ds.length) {
		if (!b) {
			char c = ds[i];
			switch (i % 5) {
			case 0:
				c ^= 26;
				break;
			case 1:
				c ^= 120;
				break;
			case 2:
				c ^= 98;
				break;
			case 3:
				c ^= 19;
				break;
			default:
				c ^= 19;
				break;
			}
			ds[i++] = c;
			b = true;
		} else {
			b = false;
		}
	}
	return new String(ds).intern();
}
}
