package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This abstract class is the base class for all tokens in the Krb5Mech.  The
 * derived classes should completely represent a specific JGSSToken of the 
 * Krb5Mech.
 **/

abstract class Krb5Token {

    static final byte[] MASK_PAIR = {(byte)0xFF,(byte)0xFF};
    static final byte NULL_BYTE = (byte)0x00;
    static final byte FF_BYTE = (byte)0xFF;

    static final int ZERO_OFFSET = 0;    //zero offset for bytesForOffset in
                                         //intToBytes
    static final int TWO_OFFSET = 2;     //two offset for bytesForOffset in
                                         //intToBytes
    static final int FOUR_OFFSET = 4;    //four offset for bytesForOffset 
                                         //in intToBytes
    static final int SIX_OFFSET = 6;     //six offset for bytesForOffset in
                                         //intToBytes

    static protected byte[] FLAG_ONE = {(byte)0x01};
    static protected byte[] FLAG_TWO = {(byte)0x02};
    static protected byte[] FLAG_FOUR = {(byte)0x04};

    static final int STATE_ONE = 1;
    static final int STATE_TWO = 2;
    static final int STATE_THREE = 3;

    static final int CONFOUNDER_SIZE = 8;
    static final int CHECKSUM_SIZE = 8;
    static final int BLOCK_SIZE = 8;
    static final int KEY_SIZE = 16;

    static protected Debug debug = new Debug();

    protected EncryptionKey key = null;

    protected final static int TOKEN_ID_FIFTEEN = 0x0F;
    protected final static int TOKEN_ID_ZERO = 0x00;

    protected final static int TOKEN_ID_THIRTEEN = 0x0D;
    protected final static int TOKEN_ID_ZERO_ALT = 0x00;
    protected final static int TOKEN_ID_ZERO_B = 0x00;
    protected final static int TOKEN_ID_TWENTY_TWO = 0x16;
    protected final static int TOKEN_ID_TWENTY_THREE = 0x17;
    protected final static int TOKEN_ID_TWENTY_FOUR = 0x18;
    protected final static int TOKEN_ID_TWENTY_FIVE = 0x19;

   
    abstract byte[] encode() throws GSSException;

    abstract Krb5Token copy() throws GSSException;

    byte[] wrapToken(byte[] tokenBytes) throws GSSException {
	TokenHeader header 
	    = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tokenBytes);
	return header.asn1Encode();
    }

    static byte[] unwrapToken(byte[] bytes, int offset, int count) 
	throws GSSException {

	try {
	    byte[] actualToken = new byte[count];
	    System.arraycopy(bytes, offset, actualToken, 0, count);

	    TokenHeader header = new TokenHeader(actualToken, true);
	    Oid oid = header.getMechanism();

	    try {
		//verify that the oid is a kerberos mech oid.
		if (!oid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
		    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, 
						    messages[1], 
						    new String[] { 
							oid.toString(), 
		                                	GSSManagerImpl.MECH_TYPE_KRB5.
		                                	toString() });
		}
	    } catch (GSSException e) { //rethrow
		throw e;
	    }
	    return header.getMechToken();
	} catch (GSSException e) { //rethrow
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, 
					    messages[0], 
					    new String[] { e.toString() });
	}
	return null; //should never get here.
    }
    
    static byte[] readToken(InputStream is) throws GSSException {
	try {
	    TokenHeader header = new TokenHeader(is, true);
	    Oid oid = header.getMechanism();

	    try {
		//verify that the oid is a kerberos mech oid.
		if (!oid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
		    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, 
						    messages[6], 
						    new String[] { 
							oid.toString(), 
		                                	GSSManagerImpl.MECH_TYPE_KRB5.
		                                	toString() });
		}
	    } catch (GSSException e) { //rethrow
		throw e;
	    }
	    return header.getMechToken();
	} catch (GSSException e) { //rethrow
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, 
					    messages[7], 
					    new String[] { e.toString() });
	}
	return null; //should never get here.
    }

/**
 * Convert int to up to 4 bytes and place them into a byte array where the
 * least significant byte is in the 0 index location. 
 *
 * @param val the int to convert into bytes
 * @param bytesForOffset the maximum number of bytes for the byte array
 * @return byte array with val as bytes.
 * @see #intToBytes(int)
 */
static byte[] intToBytes(int val, int bytesForOffset) 
{   
     if (bytesForOffset > 4 || bytesForOffset < 0) {
         bytesForOffset = 4;
     }

     if (bytesForOffset == 0) {
         return null;
     }

     byte[] retArray = new byte[bytesForOffset];
        
     for (int i=0; i<retArray.length; i++) {
         retArray[i] = (byte) (val  & 0xff);
         val = val>>>8;
     }
 
     return retArray;
}
    
static byte[] intToBytes(int val) {
    return intToBytes(val, 4);
}

// Writes the int as 4 little endian bytes into the block at the given offset
static void writeInt(int val, byte[] block, int offset) {
    for (int i=0; i<4; i++) {
        block[i+offset] = (byte) (val  & 0xff);
        val = val>>>8;
    }
}

static int readLittleEndianInt(byte[] block) {
    int value = 0;
    for (int i=4; --i >=0; ) {
        value = (value<<8) | (block[i] & 0xff);
    }
    return value;
}

static int readIntOfLength(byte[] block, int num_bytes) {
    int value = 0;
    int bytes = num_bytes;
    int i;
    
    if (bytes > 4) {
        bytes = 4;
    } else if (bytes < 0) {
        return value;
    }

    for (i=bytes; --i >=0; ) {
        value = (value<<8) | (block[i] & 0xff);
    }
    return value;
}

private static final String[] messages;

static {
    String[] encoded = new String[] {
        "",		// 0
        "",		// 1
        "",		// 2
        "",		// 3
        "",		// 4
        "",		// 5
        "",		// 6
        "",		// 7
        "",		// 8
        "",		// 9
        "",		// 10
        ""		// 11
    };
    messages = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
        messages[n] = decode(encoded[n]);
    }
}

// Reverses the XOR obfuscation applied to the message strings
private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int n = 0; n < chars.length; n++) {
        int mask;
        switch (n % 5) {
            case 0:
                mask = 124;
                break;
            case 1:
                mask = 83;
                break;
            case 2:
                mask = 120;
                break;
            case 3:
                mask = 4;
                break;
            default:
                mask = 108;
                break;
        }
        chars[n] = (char) (chars[n] ^ mask);
    }
    return new String(chars).intern();
}

static SecretKey desKey(byte[] key) throws GSSException {
    SecretKey keyObj = null;
    try {
        SecretKeyFactory skf 
                = SecretKeyFactory.getInstance(messages[3]);
        DESKeySpec dkSpec = new DESKeySpec(key);
        keyObj = skf.generateSecret(dkSpec);	
    } catch (Exception e) {
	I18NException.throwGSSException(GSSException.FAILURE, 0, 
					messages[2], 
					new String[] {e.toString()});
    }
    return keyObj;
}

static SecretKey aesKey(byte[] key) throws GSSException {
    SecretKey keyObj = null;
    try {
        SecretKeyFactory skf 
                = SecretKeyFactory.getInstance(messages[8]);
        AESKeySpec dkSpec = new AESKeySpec(key);
        keyObj = skf.generateSecret(dkSpec);
    } catch (Exception e) {
	I18NException.throwGSSException(GSSException.FAILURE, 0, 
					messages[9], 
					new String[] {e.toString()});
    }

    return keyObj;
}

    /**
     * Write an int into the first 4 bytes of a byte array in big-endian
     * order (the most significant byte is in the 0 index).
     * @param xint The int to write.
     * @param array A byte array of at least 4 bytes.
     * @throws IllegalArgumentException if the given array is null.
     * @throws IllegalArgumentException if the given array is shorter than
     *                                  4 bytes.
     */
    static void writeBigEndianInt(int xint, byte[] array) throws GSSException {
        if (array == null)
            I18NException.throwIllegalArgumentException(messages[10]);
        if (array.length < 4)
            I18NException.throwIllegalArgumentException(messages[11], new Integer[] { new Integer(4) });
        array[0] = (byte) ((xint>>>24) & 0xFF);
        array[1] = (byte) ((xint>>>16) & 0xFF);
        array[2] = (byte) ((xint>>> 8) & 0xFF);
        array[3] = (byte) ((xint>>> 0) & 0xFF);
     }

    /**
     * Interpret the bytes in a byte array as a single int. Assumes the
     * bytes are big-endian (the most significant byte is in the 0 
     * index).
     * @param array A byte array containing at least 4 bytes.  
     * @throws IllegalArgumentException if the given array is null.
     * @throws IllegalArgumentException if the given array is shorter than
     *                                  4 bytes.
     * @return An integer value equal to the bytes
     */
    static int readBigEndianInt(byte[] array ) {
        if (array == null) 
            I18NException.throwIllegalArgumentException(messages[5]);
        if (array.length < 4)
            I18NException.throwIllegalArgumentException(messages[4], new Integer[] { new Integer(4) });
        return ((array[0] & 0xFF)<<24) | ((array[1] & 0xFF)<<16) | 
            ((array[2] & 0xFF)<<8) | ((array[3] & 0xFF)<< 0);
    }

}
