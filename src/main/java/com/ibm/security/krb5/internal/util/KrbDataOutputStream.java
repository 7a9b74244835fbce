package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class KrbDataOutputStream extends   BufferedOutputStream {
	protected int version =  1283 ;
	private static Charset charset;

	public KrbDataOutputStream(OutputStream os) {
		super(os);
	}

	public KrbDataOutputStream(OutputStream os, int format) {
		super(os);
		version = format;
	}

	/* Write in an int value. */
	public void writeInt(int data) throws IOException {
		writeIntRaw(data);
	}

	/* Write in a short value. */
	public void writeShort(int data) throws IOException {
		writeShortRaw(data);
	}

	/* Write in a single byte. */
	public void writeByte(int data) throws IOException {
		write(data & 0xFF);
	}

	/* Write an int out in 4 bytes. */
	protected void writeIntRaw(int data) throws IOException {
		byte[] bytes;
		bytes = new byte[4];
		bytes[0] = (byte) (((data >>> 24) & 0xFF));
		bytes[1] = (byte) (((data >>> 16) & 0xFF));
		bytes[2] = (byte) (((data >>> 8) & 0xFF));
		bytes[3] = (byte) ((data & 0xFF));
		write(bytes, 0, 4);
	}

	/* Write an short out in 2 bytes. */
	protected void writeShortRaw(int data) throws IOException {
		byte[] bytes;
		bytes = new byte[2];
		bytes[0] = (byte) ((((data & 0xFF00)) >>> 8) & 0xFF);
		bytes[1] = (byte) (data & 0xFF);
		write(bytes, 0, 2);
	}

	/* Write out a byte coded string. */
	protected void writeString(String str) throws IOException {
		if (str == null) {
			return;
		}
		byte [] sbytes;
		sbytes = str.getBytes(charset);
		writeInt(sbytes.length);
		if (sbytes.length > 0) {
			write(sbytes);
		}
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
				ds[0] ^= 29;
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
					c ^= 22;
					break;
				case 1:
					c ^= 10;
					break;
				case 2:
					c ^= 43;
					break;
				case 3:
					c ^= 53;
					break;
				default:
					c ^= 29;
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
	/* Chooses the charset for strings from system properties and the platform. */
	static {
		String s;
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
			} else {
				if (PlatformCharset.isAlternate()) {
					s =  "" ;
					s = decodeString(decodeChars(s));
					charset = Charset.forName(s);
				} else {
					s =  "" ;
					s = decodeString(decodeChars(s));
					charset = Charset.forName(s);
				}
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
}
