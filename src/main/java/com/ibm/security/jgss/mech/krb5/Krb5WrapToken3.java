/*
 * Builds and checks Kerberos per-message wrap tokens around a 16-byte padded header. That header
 * is the token header followed by the protected sequence number. A sending token (type 1) runs
 * wrap, which either encrypts the message with that header appended or appends a checksum over
 * header and message. A received token (type 2) runs unwrap, which parses it, checks the checksum
 * or decrypts, decodes the sequence number and returns a new type-3 token whose getPayload yields
 * the message. Privacy comes from the caller's MessageProp unless flags are given, in which case
 * the flag bit sets it either way.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents a Kerberos per-message token.
 */
class Krb5WrapToken3 extends KerberosToken {
	
	/**
	 * Equals BLOCK_SIZE because wrap appends the whole 16-byte padded header to the plaintext
	 * before encrypting, so unwrap drops that many trailing bytes after decrypting.
	 */
	static final int PAD_SIZE = 16; // stripped from the end of decrypted data.
	
	/**
	 * Size of the padded token header.
	 */
	private static final int BLOCK_SIZE = 16;

	private Debug debug;

	/**
	 * Token bytes comprising message: note offsets which might be non-zero.
	 */
	private byte[] tokenBytes;
	/**
	 * Start of the message within tokenBytes; the first constructor resets it to 0 whenever it
	 * copies a slice out of the input.
	 */
	private int offset;
	private int length;
	/**
	 * confidential
	 */
	private boolean confidential;

	/**
	 * The message body of an unwrapped message
	 */
	private byte[] data;

	Krb5WrapToken3(int role, byte[] bytes, int offset, int length, MessageProp prop, int send_seq, boolean initiator, EncryptionKey key, byte[] flags)
			throws GSSException {

		super(role, flags, prop, send_seq, initiator, key);

		debug = new Debug();
		confidential = false;

		if (bytes == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[34]);
		}

		try {
			tokenBytes = bytes;
			this.offset = offset;
			this.length = length;
			confidential = prop.getPrivacy();
			// Copies only when the input is not already exactly the whole array from index 0; for
			// example a 50-byte array with offset 10 and length 30 yields a fresh 30-byte array
			// with offset 0, while a tail shorter than length is rejected first.
			if (!(offset == 0 && ((bytes.length - offset) == length))) {
				if ((bytes.length - offset) < length)
					I18NException.throwGSSException(GSSException.FAILURE, 0,
							messages[33],
							new Integer[] { new Integer(bytes.length),
									new Integer(offset), new Integer(length) });

				byte[] temp = new byte[length];
				System.arraycopy(bytes, offset, temp, 0, length);
				tokenBytes = temp;
				this.offset = 0;
			}
			// A role-3 token is what unwrapToken builds, so its bytes are the recovered message
			// kept as the payload for getPayload.
			if (role == 3) {
				data = new byte[this.length];
				System.arraycopy(tokenBytes, this.offset, data, 0, this.length);
			}
		} catch (GSSException e) {
			throw e;
		}

		// Given flags override the caller's privacy choice: the FLAG_TWO bit of the first flag
		// byte is written back into prop, and confidential is then reread from prop.
		if (flags != null) {
			tokenFlags = flags;
			prop.setPrivacy((tokenFlags[0] & FLAG_TWO[0]) == FLAG_TWO[0]);
		}
		confidential = prop.getPrivacy();
	}

	protected Krb5WrapToken3(int role, byte[] flags, MessageProp prop, int send_seq, boolean initiator, EncryptionKey key)
			throws GSSException {
		super(role, flags, prop, send_seq, initiator, key);
		
		debug = new Debug();
		confidential = false;

		if (flags != null) {
			tokenFlags = flags;
			prop.setPrivacy((tokenFlags[0] & FLAG_TWO[0]) == FLAG_TWO[0]);
		}
		confidential = prop.getPrivacy();
	}

	@Override
	byte[] getPayload() throws GSSException {
		// Returns the internal array itself, not a copy; any other token type raises a failure, so
		// the final return is not reached in that case.
		if (tokenType == 3) {
			return data;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0], new Integer[] { new Integer(tokenType) });
		}
		return null;
	}

	/**
	 * Protect a message token
	 * 
	 * @exception GSSException if wrapping fails
	 */

	@Override
	byte[] wrap() throws GSSException {
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[13], new Integer[] { new Integer(tokenType) });
		}

		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[1] + length + messages[10]
						+ offset + messages[5]);
				debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
			}

			byte[] wrap_msg = null;
			byte[] checksum = null;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] tokenHeader = getHeader();

			// Sequence Number
			byte[] seq = new SequenceNumberProtector().encodeSeqNumber(seqNumber,
					initiator, sessionKey);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, seq);

			// Header and encoded sequence number must fit together in 16 bytes; any unused bytes
			// stay zero, and an overflow ends in the generic failure of the last catch.
			byte[] paddedHeader = new byte[BLOCK_SIZE];
			System.arraycopy(tokenHeader, 0, paddedHeader, 0, tokenHeader.length);
			System.arraycopy(seq, 0, paddedHeader, tokenHeader.length, seq.length);

			// key usage depends on which side sends the token
			int keyUsage = initiator ? 24 : 22;

			// Senders use key usage 24 as initiator and 22 as acceptor; unwrapToken picks the
			// opposite value so each side checks with the usage its peer sent under.
			if (confidential) {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, messages[3]);

				// Plaintext is message then padded header, so 100 message bytes give 116 bytes to
				// encrypt; unwrapToken relies on this trailing header when stripping PAD_SIZE.
				byte[] plain = new byte[length + paddedHeader.length];
				System.arraycopy(tokenBytes, offset, plain, 0, length);
				System.arraycopy(paddedHeader, 0, plain, length, paddedHeader.length);
				
				EncryptedData data = new EncryptedData(sessionKey, plain, null, keyUsage);
				wrap_msg = data.getBytes();
			} 

			else {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, messages[7]);

				// The checksum is computed before bytes 4 and 5 are set, so it covers those two
				// bytes as getHeader and the sequence number left them.
				checksum = computeChecksum(paddedHeader, tokenBytes, offset, length,
						keyUsage, sessionKey);
				
				// Store checksum length big-endian
				paddedHeader[4] = (byte)(checksum.length >>> 8);
				// For a 12-byte checksum, byte 4 becomes 0x00 and byte 5 becomes 0x0C.
				paddedHeader[5] = (byte)(checksum.length);
			}

			bos.write(paddedHeader);
			// Clear tokens are header, message, checksum; confidential tokens are header followed
			// by the encrypted-data encoding, which already carries the message.
			if (wrap_msg == null) {

				bos.write(tokenBytes);
				bos.write(checksum);
			} else
				bos.write(wrap_msg);

			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[8]);
				debug.out(Debug.OPTS_CAT_MARSHAL, paddedHeader);

				debug.out(Debug.OPTS_CAT_MARSHAL, messages[11]);
				debug.out(Debug.OPTS_CAT_MARSHAL, checksum);

				debug.out(Debug.OPTS_CAT_MARSHAL, messages[9]);
				debug.out(Debug.OPTS_CAT_MARSHAL, (wrap_msg == null) ? tokenBytes
						: wrap_msg);

				debug.out(Debug.OPTS_CAT_MARSHAL, messages[12]);
				debug.out(Debug.OPTS_CAT_MARSHAL, messages[14] + keyUsage);
			}

			return bos.toByteArray();

		} catch (GSSException e) {
			throw e;
		}

		catch (KrbException e) {

			// Kerberos errors keep their return code as the minor status, while other exceptions
			// become a failure with minor status 0.
			I18NException.throwGSSException(GSSException.FAILURE,
					e.returnCode(), messages[4], new String[] { e.toString() });
		}

		catch (Exception e) {

			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[2], new String[] { e.toString() });
		}

		return null;
	}

	/**
	 * Unprotect an wrapped token, part of gss_unwrap()
	 * 
	 * @return Krb5Token decrypted token
	 * @exception GSSException if the token has the wrong role or cannot be unwrapped
	 */

	@Override
	Krb5Token unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[16], new Integer[] { new Integer(tokenType) });
		}
		try {
			if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
				debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
				debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
			}
		} catch (RuntimeException e) {
			throw e;
		}

		// The work is done in unwrapToken, which takes the bytes as a parameter.
		return unwrapToken(tokenBytes);
	}

	/**
	 * Unprotects an wrapped token, part of unwrap()
	 * 
	 * @return Krb5Token decrypted token
	 * @exception GSSException if the token is defective or its checksum does not match
	 */

	protected Krb5Token unwrapToken(byte[] tokenBytes) throws GSSException {
		try {
			ParsedToken3 token = parseToken(tokenBytes);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[24]);

			byte[] data = null;
			byte[] myCheckSum = null;

			byte[] receivedFlags = token.getFlags();
			byte[] body = token.getBody();

			int keyUsage;
			// Mirrors wrap: an initiator receives what the acceptor sent under usage 22, and an
			// acceptor receives under 24.
			if (this.initiator) {
				keyUsage = 22;
			} else {
				keyUsage = 24;
			}

			confidential = token.isPrivacy();

			// If data not confidential, need to create MIC for checking.
			if (!confidential) {
				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[20]);
				}

				// A clear body is message plus a fixed 12-byte checksum; a body shorter than 12
				// bytes gives a negative array size, which ends in the generic failure below.
				int dataLength = body.length - 12;
				data = new byte[dataLength];
				System.arraycopy(body, 0, data, 0, dataLength);

				byte[] receivedChecksum = new byte[12];
				System.arraycopy(body, dataLength, receivedChecksum, 0,
						12);

				myCheckSum = computeChecksum(token.getHeader(), data,
						0, data.length, keyUsage, sessionKey);
				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[17]
							+ Thread.currentThread().getName() + messages[28]);
					// header
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[26]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, token.getHeader());
					// data
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[32]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
					// compute checksum
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[22]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, myCheckSum);
					// offset and length
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[29] + offset + messages[23]
							+ length);
					// key
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[31]);
					// key usage
					debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[27] + keyUsage);
				}

				// Both the checksum length recorded in the token and the checksum bytes must match
				// the locally computed value, and each mismatch is reported as BAD_MIC.
				if (token.getChecksumLength() != myCheckSum.length) {
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[18]);
				}

				// MessageDigest.isEqual compares the two arrays in full, including their lengths.
				if (!MessageDigest.isEqual(myCheckSum, receivedChecksum)) {
					if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
						debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
						// original compute checksum
						debug.out(Debug.OPTS_CAT_UNMARSHAL, receivedChecksum);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, myCheckSum);
					}

					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							messages[30]);
				}

			}

			// if data confidential need to decrypt to get data back
			else {
				Decryptor decryptor = new Decryptor();
				decryptor.decrypt(body, sessionKey.getBytes(), null, keyUsage);
				byte[] decryptedData = decryptor.decryptedData(null);

				// Drops the 16-byte header that wrap appended, so 116 decrypted bytes leave 100
				// bytes of message.
				int dataLength = decryptedData.length - PAD_SIZE;

				// return decrypted data
				data = new byte[dataLength];
				System.arraycopy(decryptedData, 0, data, 0, dataLength);
			}

			if (debug.on()) {
				debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[21]);
			}

			// need to process the token header and store
			// the update values
			int seq_number = (new SequenceNumberProtector()).decodeSeqNumber(token.getSequenceNumber(),
					initiator, sessionKey);

			MessageProp prop = new MessageProp(confidential);

			// Passing receivedFlags makes the new token's privacy follow the received flag bit
			// rather than the MessageProp built just above.
			return new Krb5WrapToken3(3, data, 0, data.length, prop, seq_number, initiator, sessionKey, receivedFlags);
		}

		catch (GSSException e) {

			throw e;
		}

		catch (Exception e) {

			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[25], new String[] { e.toString() });
		}
		return null;
	}

	private static final String[] messages;

	// Messages are stored masked and unmasked once when the class is loaded.
	static {
		// Each entry goes through decode once at class load, and the rest of the class reads
		// messages only by fixed index, so the order of entries matters.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "",
		};
		messages = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			messages[index] = decode(encoded[index]);
		}
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			// Picks the XOR mask by position modulo 5, so the same five masks repeat along the
			// string, and applying decode twice returns the input.
			switch (index % 5) {
			case 0:
				mask = 91;
				break;
			case 1:
				mask = 127;
				break;
			case 2:
				mask = 79;
				break;
			case 3:
				mask = 62;
				break;
			default:
				mask = 52;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		// Interning lets equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
