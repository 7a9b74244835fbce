package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.TokenCrypto;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5TokenBase {
	private static final byte TOKEN_FLAG=0x01; 
	private static final int VERSION_ONE=1;
	private static final int HEADER_LENGTH=8;
	private static final byte KEY_XOR_MASK = (byte) 0xF0;
	private static final byte tokenPrefix [];  // Initialized in static block

	private byte[] tokenBytes;
	private int offset;
	private int dataLength;
	private byte[] payload; // Only set if token is in the unwrapped state
	
	private Debug debug = new Debug();

	private static final String[] strings;
	
	static {
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
		tokenPrefix = TokenCrypto.constantBytes(13);
	}

	// Reverses the XOR obfuscation of the message keys
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 31;
				break;
			case 1:
				mask = 32;
				break;
			case 2:
				mask = 29;
				break;
			case 3:
				mask = 5;
				break;
			default:
				mask = 58;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	protected Krb5WrapToken2(int mode, byte[] token, int offset, int dataLength,
							 MessageProp mProps, int seqNum, boolean acceptor, 
							 EncryptionKey subkey, Context2 settings) throws GSSException
	{
		super(mode, mProps, seqNum, acceptor, subkey, settings);
		if (token == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4]);
		}
		
		try {
			// Unless the buffer holds exactly the token data, assert that the
			// data fits into the buffer and copy it into a buffer of its own.
			if (offset != 0 || token.length-offset != dataLength) {
				if (token.length-offset < dataLength) {
					I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new Integer[] {new Integer(token.length), new Integer(offset), new Integer(dataLength)});
				} else {
					// Create a new token of exactly the required length.
					byte cloned[] = new byte[dataLength];
					System.arraycopy(token, offset, cloned, 0, dataLength);
					token = cloned;
					offset=0;
				}
			}
			this.tokenBytes = token;
			this.offset = offset;
			this.dataLength = dataLength;
	
			// An unwrapped token keeps its content so that subsequent calls
			// to getPayload() can return it.
			if (mode == 3) {
				payload = new byte[this.dataLength];
				System.arraycopy(this.tokenBytes, this.offset, payload, 0, this.dataLength);
			}
		} catch (GSSException gsspe) {
			throw gsspe;
		}
	}

	protected Krb5WrapToken2(int mode, MessageProp mProps, int seqNum,
			 				 boolean acceptor, EncryptionKey subkey, Context2 settings) throws GSSException {
		super(mode, mProps, seqNum, acceptor, subkey, settings);
	}
	
	@Override
	byte[] getPayload() throws GSSException {
		try {
			if (mode != 3) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new Integer[] {new Integer(mode)});
			}
		} catch (GSSException gsspe) {
			throw gsspe;
		}
		return payload;
	}

	/**
	 * Wraps the token data provided to the constructor and produces a
	 * byte array representing a complete wrap token.
	 * @return a wrap token 
	 * @throws GSSException if any errors are encountered
	 */
	@Override
	byte[] wrap() throws GSSException {
		// Verify state
		// The object should be in the wrapped state with a valid reference to the
		// token data.
		try {
			if (mode != 1) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18], new Integer[] {new Integer(mode)});
			}

			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[17] + dataLength + strings[15] + offset + strings[16]);
				debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
			}
		} catch (GSSException gsspe) {
			throw gsspe;
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// Create the authenticated but unencrypted header
			byte[] header = buildHeader();
			
			// Array of the data used in the checksum calculation:
			// prefix, header, random bytes, content and a trailing byte
			byte[] checksumData = new byte[ tokenPrefix.length + header.length +
			                        8 + tokenBytes.length + 1 ];
			int offset=0;
			
			System.arraycopy(tokenPrefix, offset, checksumData, offset, tokenPrefix.length);
			offset += tokenPrefix.length;
			
			System.arraycopy(header, 0, checksumData, offset, header.length);
			offset += header.length;
			
			// Append 8 random bytes
			byte[] data = Confounder.generate(8);
			System.arraycopy(data, 0, checksumData, offset, data.length);
			offset += data.length;
			
			System.arraycopy(tokenBytes, this.offset, checksumData, offset, dataLength);
			offset += dataLength;
			
			//The last octet is a one byte number
			final byte tokenSize = 1;
			checksumData[offset] = tokenSize;
			offset += tokenSize;
	
			byte[] tokenChecksum = checksum(key, checksumData);
			SequenceNumberCodec seqnum =
				new SequenceNumberCodec(acceptor, tokenChecksum, key);
			byte[] seqBytes = seqnum.makeChecksum(sequenceNumber);
			
			// Create encrypted part of the wrap token
			boolean rc4Behaviour = false;
			try {
				rc4Behaviour = !GSSUtil.is2478Behavior();
			} catch (GSSException gsspe) {
				throw gsspe;
			}

			byte[] secInput;
			if (rc4Behaviour) {
				// Use the sequence number as a big endian int
				byte[] comp = new byte[4];
				Krb5Token.writeBigEndianInt(sequenceNumber, comp);
				secInput = comp;
			} else {
				// Use the sequence bytes
				secInput = seqBytes;
			}

			// Generate the (optionally encrypted) content bytes
			byte[] sealedContent;
			boolean conf = mProps.getPrivacy();
			sealedContent = encryptPayload(key, secInput, checksumData, conf);
			
			// Length consistency test
			int gotLength = sealedContent.length;
			int expLength = 8 + tokenBytes.length + 1;
			try {
				if (gotLength != expLength) {
					I18NException.throwGSSException(GSSException.FAILURE, 0, strings[19], new Integer[] {new Integer(gotLength), new Integer(expLength)});
				}
			} catch (GSSException gsspe) {
				throw gsspe;
			}

			bos.write(header);
			bos.write(seqBytes);
			bos.write(tokenChecksum);
			bos.write(sealedContent);
			byte[] token = bos.toByteArray();
			
			// Encapsulate the token with a basic header
			token = wrapToken(token);
			return token;

		} catch (GSSException gsspe) {
			throw gsspe;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new String[] {e.toString()});
			return null;
		}
	}
	
	/**
	 * Unwraps the data represented in the byte array provided to the constructor.
	 * @return a new Krb5Token of an appropriate subclass that has been unwrapped
	 * @throws GSSException if any errors are encountered
	 */
	@Override
	Krb5Token unwrap() throws GSSException {
		// Verify state
		try {
			if (mode != 2) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8], new Integer[] {new Integer(mode)});
			}
	
			if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
				debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[9] + dataLength + strings[7] + offset + strings[6]);
				debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);			
			}
		} catch (GSSException gsspe) {
			throw gsspe;
		}

		// Parse and verify the token
		return parseAndVerify(unwrapToken(tokenBytes, offset, dataLength));		
	}
	
	/**
	 * Parses the input array, verifies its checksum and decrypts the content
	 * if the token is of the encrypted type.
	 *  
	 * @param wrapToken the data to unwrap 
	 * @return a Krb5Token 
	 * @throws GSSException if any errors are encountered
	 */
	protected Krb5Token parseAndVerify(byte[] wrapToken) throws GSSException {
		try {
			ParsedWrapToken pWToken = parseToken(wrapToken);
			SequenceNumberCodec seqnum =
				new SequenceNumberCodec(acceptor, pWToken.getChecksum(), key);
			byte[] seqBytes = pWToken.getSequenceBytes();
			int seqNum = seqnum.extractSeqNumber(seqBytes);

			// Determine what to do with payload according to token id
			boolean checkConf = true;

			// Decrypted content
			byte content[] = null;

			switch (pWToken.getTokenId()) {
			case 7:
				checkConf = true;
				boolean rc4Behaviour = false;
				try {
					rc4Behaviour = !GSSUtil.is2478Behavior();
				} catch (GSSException gsspe) {
					throw gsspe;
				}
				byte[] secInput;
				if (rc4Behaviour) {
					// Use the sequence number as a big endian int
					byte[] comp = new byte[4];
					Krb5Token.writeBigEndianInt(seqNum, comp);
					secInput = comp;
				} else {
					// Use the sequence bytes
					secInput = seqBytes;
				}

				content = decryptWithDerivedKey(key, secInput, pWToken.getPayload());
				break;
	
			case 9:
				checkConf = false;
				content = pWToken.getPayload();
				break;
				
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[13], new Integer[] {new Integer(pWToken.getTokenId())});
			}
			
			// Strip the 8 leading bytes and the trailing byte from the content
			byte plainContent[] = new byte[content.length - 8 - 1];
			System.arraycopy(content, 8, plainContent, 0, plainContent.length);
			
			byte header[] = pWToken.getHeader();
			byte myChecksumData[] = new byte[ 
			                    tokenPrefix.length
			                    + header.length + content.length
			                    ];
			
			// Build the array used for the checksum calculation
			int offset=0;
			System.arraycopy(tokenPrefix, 0, myChecksumData, offset, tokenPrefix.length);
			offset += tokenPrefix.length;
			
			System.arraycopy(header, 0, myChecksumData, offset, header.length);
			offset += header.length;
			
			System.arraycopy(content, 0, myChecksumData, offset, content.length);
			offset += content.length;
			
			byte myChecksum[] = checksum(key, myChecksumData);

			// Check for matching checksums
			try {
				if (!MessageDigest.isEqual(myChecksum, pWToken.getChecksum())) {
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[12]);
				}
			} catch (GSSException gsspe) {
				throw gsspe;
			}

			// Build a new MessageProp instance
			MessageProp newProps = new MessageProp(false);
			newProps.setPrivacy( checkConf );
			
			return new Krb5WrapToken2(3, plainContent, 0, plainContent.length, 
						newProps, seqNum, 
						acceptor, key, settingsForType(pWToken.getTokenId(), key));
			
		} catch (GSSException gsspe) {
			throw gsspe;

		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new String[] {e.toString()});
			return null;
		}
	}
	
	private byte[] encryptPayload(EncryptionKey key, byte[] keyInput, byte[] checksumData, boolean privacy) throws Exception
	{
		byte content[] = new byte[checksumData.length - 12];
		System.arraycopy(checksumData, 12, content, 0, content.length);
				
		if (privacy) {
			content = TokenCrypto.crypt(deriveKey(key, keyInput), content, 0, content.length, true);
		}
			
		return content;
	}

	private byte[] decryptWithDerivedKey(EncryptionKey key, byte[] keyInput, byte[] sealed) throws Exception
	{
		byte[] content = TokenCrypto.crypt(deriveKey(key, keyInput), sealed, 0, sealed.length, false);

		if (content.length < 9) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10], new Integer[] {new Integer(content.length), new Integer(9)});
		}

		return content;
		
	}

	/*
	 * Derives a key from the XOR-masked session key and the given constant.
	 */
	private byte[] deriveKey(EncryptionKey key, byte[] constant) throws Exception {
		byte keyBytes[] = key.getBytes();
		byte buf[] = new byte[keyBytes.length];
		
		for (int i = 0; i < keyBytes.length; i++)
		{
			buf[i] = (byte) ((keyBytes[i] ^ KEY_XOR_MASK) & 0xFF);
		}
		
		EncryptionKey xorKey = new EncryptionKey(buf, key.getEType(),  key.getKeyVersionNumber());

		KerberosCipher kCipher = new KerberosCipher(xorKey, constant, 0);

		return kCipher.encryptBlocks();
	}

	private byte[] checksum(EncryptionKey key, byte[] data) throws Exception{
		byte dataDigest[] = MessageDigest.getInstance(strings[2]).digest(data);
	    Mac hMac=Mac.getInstance(strings[1]);
	    byte HMAC[] = TokenCrypto.hmac(hMac, TokenCrypto.hmac(hMac, key.getBytes(), TokenCrypto.SIGNING_CONSTANT), dataDigest);
	    
	    if (HMAC.length > 8) {
	    	// Only the first 8 bytes are used
	    	byte shorter[] = new byte[8];
	    	System.arraycopy(HMAC, 0, shorter, 0, 8);
	    	HMAC = shorter;
	    } else {
	    	try {
	    		if (HMAC.length != 8) {
	    			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] {new Integer(HMAC.length), new Integer(8)});
	    		}
	    	} catch (GSSException gsspe) {
	    		throw gsspe;
	    	}
	 	}

		return HMAC;
	}
}
