/*
 * Models the negotiation token the initiator sends, with up to four optional elements: a mechanism
 * type list, context flags, a mechanism token and a MIC over the mechanism list. One constructor
 * takes the parts directly and clones the byte arrays. The other parses DER through decode, which
 * fills only the fields whose tagged elements are present. encode walks the same four fields in
 * tag order 0 to 3 and writes each non-null one under its explicit context tag inside one
 * SEQUENCE, so encode and decode mirror each other. toString builds a readable dump from the same
 * fields.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSException;

/**
 * The class that represents the SPNEGO InitNegToken.
 */
class InitNegToken {

	/**
	 * Null when the element was absent from a decoded token or was not supplied; encode and
	 * toString skip null fields.
	 */
	private MechTypeList mechTypes;
	private ContextFlags contextFlags;
	private byte[] mechToken;
	private byte[] mechListMIC;
	
	public InitNegToken(MechTypeList mechTypes,
						ContextFlags contextFlags,
						byte[] mechToken,
						byte[] mechListMIC) {

		// The list and flags objects are kept by reference, while the byte arrays below are cloned
		// so that later changes to the caller's arrays do not alter this token.
		this.mechTypes = mechTypes;
		this.contextFlags = contextFlags;
	
		if (mechToken != null) {
			this.mechToken = mechToken.clone();
		}
		if (mechListMIC != null) {
			this.mechListMIC = mechListMIC.clone();
		}
	}

	public InitNegToken(DerInputStream in)
	throws IOException, GSSException {
		decode(in);
	}

	private void decode(DerInputStream in)
	throws IOException, GSSException {
		// Each element of the outer SEQUENCE is one explicitly tagged optional field; an empty
		// SEQUENCE leaves every field null.
		DerValue[] tmpDerValue = in.getSequence(3);

		int dataLen = tmpDerValue.length;
		if (dataLen > 0) {
			// optional elements and explicit tags
			for (int i = 0; i < dataLen; i++) {
				// Masking with 0x1F keeps only the tag number, so an element tagged [2] and
				// encoded as 0xA2 gives 2. A field that appears twice is overwritten by its later
				// occurrence.
				int tag = tmpDerValue[i].getTag() & 0x1F;
				try {
					switch (tag) {
					case 0: { // MechTypeList
						mechTypes = new MechTypeList(tmpDerValue[i].getData());
						break;
					}
					case 1: { // ContextFlags
						contextFlags = new ContextFlags(tmpDerValue[i].getData());
						break;
					}
					case 2: { // MechToken
						// The explicit tag wraps an OCTET STRING, so the tag's content is opened
						// and the octets are unwrapped here.
						mechToken = tmpDerValue[i].getData().getOctetString();
						break;
					}
					case 3: { // MechListMIC
						mechListMIC = tmpDerValue[i].getData().getOctetString();
						break;
					}
					default: {
						// Any tag number above 3 rejects the whole token.
						throw new IOException(_strings[0]);
					}
					}
				} catch (IOException e) {
					throw e;
				}
			}
		}
	}

	public byte[] encode() throws IOException {
		List<DerValue> derValueList = new ArrayList<DerValue>();

		if (mechTypes != null) {
			// MechTypeList
			DerValue mechTypeListDerValue = new DerValue(DerValue.createTag(
																			(byte) 0x80,
																			true,
																			(byte) 0),
				mechTypes.encode());
			derValueList.add(mechTypeListDerValue);
		}
		if (contextFlags != null) {
			// ContextFlags
		
			DerValue contextFlagsDerValue = new DerValue(DerValue.createTag(
																			(byte) 0x80,
																			true,
																			(byte) 1),
				contextFlags.encode());
			derValueList.add(contextFlagsDerValue);
		}
		if (mechToken != null) {
			// MechToken
			DerOutputStream mechTokenOS = new DerOutputStream();
			// The bytes are first wrapped as an OCTET STRING and then placed inside tag [2], which
			// matches how decode unwraps them.
			mechTokenOS.putOctetString(mechToken);
			DerValue mechTokenDerValue = new DerValue(DerValue.createTag(
																		 (byte) 0x80, true, (byte) 2),
				mechTokenOS.toByteArray());
			derValueList.add(mechTokenDerValue);
		}
		if (mechListMIC != null) {
			// MechListMIC
			DerOutputStream mechListMICOS = new DerOutputStream();
			mechListMICOS.putOctetString(mechListMIC);
			DerValue mechListMICDerValue = new DerValue(DerValue.createTag(
																		   (byte) 0x80, true, (byte) 3),
				mechListMICOS.toByteArray());
			derValueList.add(mechListMICDerValue);
		}
	
		// Only present fields are in the list, so if all four are null the result is an empty
		// SEQUENCE.
		DerValue[] derValueArray = new DerValue[derValueList.size()];
		derValueList.toArray(derValueArray);

		DerOutputStream nego_initDerValueOS = new DerOutputStream();
		nego_initDerValueOS.putSequence(derValueArray);

		return nego_initDerValueOS.toByteArray();
	}

	public MechTypeList getMechTypes() {
		return mechTypes;
	}

	public ContextFlags getContextFlags() {
		return contextFlags;
	}

	public byte[] getMechListMIC() {
		return mechListMIC;
	}

	public byte[] getMechToken() {
		return mechToken;
	}

	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(_strings[4]);
		if (mechTypes != null) {
			str.append(_strings[5] + mechTypes.toString());
		}
		if (contextFlags != null) {
			str.append(_strings[3] + contextFlags.toString());
		}
		if (mechToken != null) {
			str.append(_strings[1] + bytesToString(mechToken));
		}
		if (mechListMIC != null) {
			str.append(_strings[6] + bytesToString(mechListMIC));
		}
		str.append(_strings[2]);
		return str.toString();
	}

	private String bytesToString(byte[] bytes) {
		StringBuffer str = new StringBuffer();
		// Writes each byte as a signed decimal followed by a space, so {0x01, 0xFF} gives "1 -1 ".
		for (int i = 0; i < bytes.length; i++) {
			str.append(Byte.toString(bytes[i]) + " ");
		}
		return str.toString();
	}

	// messages are stored XOR-scrambled and unscrambled when the class loads
	private static final String[] _strings = {
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
	};

	/**
	 * Character i is XORed with the key chosen by i % 5, so the five keys repeat along the string.
	 * Applying the same XOR again restores the stored form, and the result is interned.
	 */
	private static String decodeString(String scrambled) {
		char[] chars = scrambled.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 86;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 30;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
