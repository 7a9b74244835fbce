/*
 * Builds and checks MIC tokens that carry an 8-byte keyed checksum over a confounder, the token
 * header and the message data. In mode 1, encode builds a header, checksums it with the held data,
 * encrypts the sequence number through SequenceNumberCodec and wraps the result. In mode 2, copy
 * unwraps the held bytes and decode parses them, accepting only sealing algorithm 4. decode then
 * returns a mode 3 token holding the expected checksum and header. verify recomputes the checksum
 * over a given range and compares it with the expected one. Every instance uses the one static
 * confounder.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.TokenCrypto;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/*
 * Creates a MicToken
 */
class MicToken extends WrapToken
{
	/**
	 * Holds the message data in mode 1, the wrapped token in mode 2, and the parsed token bytes in
	 * mode 3.
	 */
	private byte[] token;
	private int offset;
	private int length;
	/**
	 * Filled only in mode 3, as a separate array copied from the token range, so getPayload does
	 * not hand out the caller's array.
	 */
	private byte[] payload;

	/*
	 * Constructors
	 */
	protected MicToken(int mode,
	                   MessageProp prop, 
			   int sequenceNumber, 
			   boolean srcToDest, 
			   EncryptionKey encryptionKey,
			   Context2 context) throws GSSException
	{
		super(mode, prop, sequenceNumber, srcToDest, encryptionKey, context);
	}
	
	protected MicToken(int mode,
	                   byte[] token,
                           int offset,
                           int length,
	                   MessageProp prop, 
			   int sequenceNumber, 
			   boolean srcToDest, 
			   EncryptionKey encryptionKey,
			   Context2 context) throws GSSException
	{
		super(mode, prop, sequenceNumber, srcToDest, encryptionKey, context);
		// The parent constructor has already set mode, which setToken reads to decide whether to
		// copy the payload.
		this.setToken( token, offset, length );
	}

	/**
	 * Internal use constructor.	
	 */
	private MicToken(int mode,
			 byte[] token,
			 int offset,
			 int length,
			 MessageProp prop,
			 int sequenceNumber,
			 boolean srcToDest,
			 EncryptionKey encryptionKey,
			 byte[] expectedChecksum,
			 byte[] checkKey,
			 Context2 context) throws GSSException	
	{
		// Called only from decode, to create a mode 3 token that also carries the expected
		// checksum and the header that verify needs.
		super(mode, prop, sequenceNumber, srcToDest, encryptionKey, expectedChecksum, checkKey, context);
		this.setToken( token, offset, length );
	}

	
    /*
     * Assigns the token bytes, offset and length.  In mode 3 a copy of the payload is kept
     */
    private void setToken( byte[] token, int offset, int length ) throws GSSException
    {
		if ( token == null )
	     {
	    	I18NException.throwGSSException(GSSException.FAILURE,0,messages[15]);
	     }
	     // Example: a 10-byte array with offset 4 leaves 6 bytes, so length 7 fails here with all
	     // three numbers as message arguments, while length 6 passes.
	     if (((token.length) - offset) < length )
	     {
	    	I18NException.throwGSSException(GSSException.FAILURE,0,messages[14],
	 		new Integer[] { new Integer(token.length),
	                        new Integer(offset),
				new Integer(length) 
        	    	    }
            	     );
	     }
	     this.token = token;
	     this.offset = offset;
	     this.length = length;
	     
	     if( mode == 3 )
	     {
	     	payload = new byte[length];
		System.arraycopy( token, offset, payload, 0, length );
	     }
    }

	
	/*
	 * Encodes the MicToken data.
	 */
	@Override
	byte[] encode() throws GSSException
	{
		/*
		 * If Mode is not 1, throw an exception
		 */
		
		if( mode != 1 )
		{
			 I18NException.throwGSSException(GSSException.UNAVAILABLE,0,messages[13], 
				new Integer[] { new Integer(mode) 
		            }
                   );
		}
		
		try
		{
			//ByteArrayOutputStream to be returned	
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			
			//Set the header and trailer as byte arrays
			byte[] header = buildHeader();
			// The checksum must come first, because the codec encrypts the sequence number using
			// this checksum.
			byte[] checksum = checksumFor(header);
			byte[] seqNumChecksum = 
			      new SequenceNumberCodec(srcToDest, checksum, encryptionKey).makeChecksum(sequenceNumber);
			
			//Sending MicToken's data to fos
			fos.write(header);
			// Bytes are written in this order: header, encrypted sequence number, then the 8-byte
			// checksum.
			fos.write(seqNumChecksum);
			fos.write(checksum);
			
			return wrapToken(fos.toByteArray());
		} 
		catch (GSSException ge) 
		{
			// GSS errors pass through unchanged. Any other exception, such as an unknown algorithm
			// name, becomes a FAILURE that carries its text.
			throw ge;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE,0,messages[12], 
				new String[] { e.toString() 
				}
			);
		}
		// Reached only if throwGSSException returns without throwing.
		return null;		
	}
	
	/*
	 * Creates a Krb5Token
	 * Copies the Krb5Token from its data
	 */
	@Override
	Krb5Token copy() throws GSSException
	{
		if (mode != 2) 
		{
			 I18NException.throwGSSException(GSSException.FAILURE,0,messages[19], 
				new Integer[] { new Integer(mode) 
	            }
                   );
		}
		// Unwraps the stored range and parses it into a new token. This instance is left
		// unchanged.
		return decode(unwrapToken( token, offset, length ));
	}

	protected Krb5Token decode(byte[] token) throws GSSException
	{
	    try
	    {
	    	ParsedToken parsedToken = parseToken(token);
	    	int toktype = parsedToken.getSealingAlgorithm();
	    
		// Only sealing algorithm value 4 is accepted. Any other value is reported as BAD_QOP with
		// the value that was found.
		if (toktype != 4)
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,0,messages[1],
				new Integer[] { new Integer(toktype) 
				}
                        );
		}
        	
		// The parsed checksum serves as the key material for decrypting the sequence number,
		// matching how encode encrypted it.
		SequenceNumberCodec snc = new SequenceNumberCodec(srcToDest, parsedToken.getChecksum(), encryptionKey);	               	        	
		int sequenceNumber = snc.extractSeqNumber( parsedToken.getEncryptedSequenceNumber() );

		// MessageProp(false) marks the result as not confidential.
		MessageProp mp = new MessageProp(false);
         
       		// The new token spans the whole parsed array, so its mode 3 payload is a copy of all
       		// of it. The parsed header goes into checkKey for later use by verify.
       		return new MicToken( 3, token, 0, token.length, mp, sequenceNumber, srcToDest, encryptionKey, 
       				     parsedToken.getChecksum(), parsedToken.getHeader(), settingsForType(toktype, encryptionKey));
         }
         catch (GSSException ge) 
         {
         	throw ge;
         }
	 catch (Exception e) 
	 {
	 	I18NException.throwGSSException(GSSException.FAILURE,0,messages[0], 
			new String[] { e.toString() 
			}
		);
         }
	 return null;
    	}
	
	
	private byte[] checksumFor(byte[] header) throws Exception 
	{
		return checksum(header, token, offset, length);
	}
	
	private byte[] checksum(byte[] header, byte[] data, int offsetData, int lengthData) throws Exception
	{
		micDebug.out(Debug.OPTS_CAT_MIC, messages[9] );
		micDebug.out(Debug.OPTS_CAT_MIC, header );
		micDebug.out(Debug.OPTS_CAT_MIC, data);
		micDebug.out(Debug.OPTS_CAT_MIC, messages[2] + offsetData + messages[10] + lengthData);
		micDebug.out(Debug.OPTS_CAT_MIC, messages[3]);
		micDebug.out(Debug.OPTS_CAT_MIC, confounder);
		
		// Example: a 15-byte confounder, a 16-byte header and 20 data bytes give a 51-byte
		// plaintext laid out in that order.
		byte[] plaintext = new byte[confounder.length + header.length + lengthData];
		System.arraycopy(confounder, 0, plaintext, 0, confounder.length);
		System.arraycopy(header, 0, plaintext, confounder.length, header.length);
		System.arraycopy(data, offsetData, plaintext, confounder.length + header.length, lengthData);
		
		micDebug.out(Debug.OPTS_CAT_MIC, messages[7]);
		micDebug.out(Debug.OPTS_CAT_MIC, plaintext);		

		//The PLAINTEXT = Confounder+Header+Data
		//Compute the Digest,Key,Hmac and return the result
		MessageDigest md = MessageDigest.getInstance(messages[5]);
		
		// Both the digest algorithm name and the HMAC algorithm name are taken from the message
		// table.
		byte[] digestbytes = md.digest(plaintext);
		
		//Message Digest has been produced!
		
		//Now do the HMAC to get the Checksum
		String alg = messages[4];
		
		Mac mac = Mac.getInstance(alg);
		
		// A signing key is derived first, as the HMAC of the encryption key with the signing
		// constant. That signing key then HMACs the digest.
		byte[] ksign = TokenCrypto.hmac(mac,encryptionKey.getBytes(),TokenCrypto.SIGNING_CONSTANT);
		
		byte[] ret = TokenCrypto.hmac(mac,ksign,digestbytes);

		//Now, to make this thing shorter, truncate to 8 bytes
		if( ret.length > 8 )
		{
			byte[] temp = new byte[8];
			System.arraycopy( ret, 0, temp, 0, 8 );
			ret = temp;
		}
		else if( ret.length != 8 )
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8],
				new Integer[] { new Integer( ret.length ), new Integer( 8 )
				}
			);
		}

		micDebug.out(Debug.OPTS_CAT_MIC, messages[6]);
		micDebug.out(Debug.OPTS_CAT_MIC, ret);
		//The first 8 bytes only is the desired Checksum
		return ret;		
	}
	
	@Override
	void verify(byte[] pld, int offsetData, int lengthData) throws GSSException
	{
	     try
	     {
		 // checkKey holds the header that decode parsed, so the checksum is recomputed over the
		 // static confounder, that header and the given data range.
		 byte[] calcCheckSum = checksum(checkKey, pld, offsetData, lengthData);

		 //Check to see if ExpectedChecksum and CheckSum are same
		 //The checksum is valid only if it is equal byte-to-byte with
		 //the ExpectedChecksum
		 try
		 {		
			 micDebug.out(Debug.OPTS_CAT_MIC,messages[18]);
			 micDebug.out(Debug.OPTS_CAT_MIC,expectedChecksum);
			 // MessageDigest.isEqual compares every byte, and arrays of different lengths never
			 // match, so either case is reported as BAD_MIC.
			 if (!MessageDigest.isEqual(calcCheckSum,expectedChecksum))
			 {
	                    I18NException.throwGSSException(GSSException.BAD_MIC,0,messages[16]);
			 }
	    	 }
	    	 catch (GSSException ge)
	    	 {
	    	   	throw ge;
	    	 }
	     
	     }
	     catch (GSSException ge)
	     {
	          throw ge;
	     }	
             catch (Exception e) 
             {
	        	I18NException.throwGSSException(GSSException.FAILURE,0,messages[17], 
	        		new String[] { e.toString() 
	        		}
	        	);
             }
	}
	
	
	@Override
	byte[] getPayload() throws GSSException 
	{
		// Only mode 3 tokens, which decode creates, hold a payload. Other modes fail with
		// UNAVAILABLE.
		if( mode == 3 )
		{
			return payload;
		}
		else
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE,0,messages[11], 
		        	new Integer[] { new Integer(mode) 
		            	}
                   	);	
		}
		return null;
	}

	/**
	 * Random confounder
	 */
	private static final byte[] confounder = Confounder.generate(15);




    /**
     * Per-instance debug sink, written to only by checksum and verify.
     */
    private Debug	micDebug			= new Debug();   
	
    private static final String[] getMessages()
    {
		// Indices 0 to 19 are referenced by fixed number throughout the class, so reordering
		// entries changes which text each error shows.
		String[] result = new String[20];
		result[0] = unmask("");
		result[1] = unmask("");
		result[2] = unmask("");
		result[3] = unmask("");
		result[4] = unmask("");
		result[5] = unmask("");
		result[6] = unmask("");
		result[7] = unmask("");
		result[8] = unmask("");
		result[9] = unmask("");
		result[10] = unmask("");
		result[11] = unmask("");
		result[12] = unmask("");
		result[13] = unmask("");
		result[14] = unmask("");
		result[15] = unmask("");
		result[16] = unmask("");
		result[17] = unmask("");
		result[18] = unmask("");
		result[19] = unmask("");
                return result;
     }

    // Message texts are stored XOR-masked
    private static String unmask(String text)
    {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles over five values by character position, in the same way as the other
			// token classes but with different values.
			switch (i % 5)
			{
			case 0:
				key = 101;
				break;
			case 1:
				key = 82;
				break;
			case 2:
				key = 100;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 80;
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


	/**
	 * The static block above assigns this blank final, so the table is set before any instance is
	 * created.
	 */
	private static final String[] messages;
}
