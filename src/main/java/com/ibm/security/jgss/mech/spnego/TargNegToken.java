/*
 * Models the negotiation token the target sends, with an optional negotiation state, chosen
 * mechanism, response token and MIC over the mechanism list. It is built either from parts, with
 * the byte arrays cloned, or by decode from a DER SEQUENCE of explicitly tagged elements. encode
 * writes the present fields under context tags [0] to [3]. Both directions change when
 * GSSUtil.useMSInterop() is true: decode then ignores the MIC element, and encode may reuse the
 * response token as the MIC. When the context debug category is on, the MIC is hex-dumped to debug
 * output.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The class that represents the SPNEGO TargNegToken.
 */
class TargNegToken {

	/**
	 * These three values are the ones negResult carries, written and read as the ENUMERATED in tag
	 * [0].
	 */
	public static final int ACCEPT_COMPLETED = 0;

	public static final int ACCEPT_INCOMPLETE = 1;

	public static final int REJECT = 2;

	// messages are stored XOR-scrambled and unscrambled when the class loads
	private static final String[] _strings = {
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
	};

	private static Debug debug = new Debug();

	/**
	 * Read once per instance when it is created, so turning debugging on later does not affect
	 * tokens that already exist.
	 */
	private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);

	private static HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();

	/**
	 * Boxed so that null can mean the state element is absent.
	 */
	private Integer negResult;
	private Oid supportedMech;
	private byte[] responseToken;
	private byte[] mechListMIC;

	public TargNegToken(Integer negResult,
						Oid supportedMech,
						byte[] responseToken,
						byte[] mechListMIC) {

		this.negResult = negResult;
		this.supportedMech = supportedMech;

		if (responseToken != null) {
			this.responseToken = responseToken.clone();
		}
		if (mechListMIC != null) {
			this.mechListMIC = mechListMIC.clone();
		}
	}

	public TargNegToken(DerInputStream in)
	throws IOException, GSSException {
		decode(in);
	}

	private void decode(DerInputStream in)
	throws IOException, GSSException {
		// An empty SEQUENCE leaves all four fields null.
		DerValue[] tmpDerValue = in.getSequence(3);

		int dataLen = tmpDerValue.length;
		if (dataLen > 0) {
			for (int i = 0; i < dataLen; i++) {
				// The low five bits of the tag byte give the context tag number; for example, 0xA1
				// gives 1. A repeated element overwrites the earlier value.
				int tag = tmpDerValue[i].getTag() & 0x1F;
				try {
					switch (tag) {
					case 0: { // NegState
						// The ENUMERATED value is narrowed to int and is not checked against the
						// three constants.
						negResult = new Integer(tmpDerValue[i].getData()
														 .getEnumerated().intValue());
						break;
					}
					case 1: { // SupportedMech
						supportedMech = new Oid(tmpDerValue[i].getData().getOID()
												.toString());
						break;
					}
					case 2: { // ResponseToken
						responseToken = tmpDerValue[i].getData().getOctetString();
						break;
					}
					case 3: { // MechListMIC
						// not decoded when Microsoft interop is enabled
						if (GSSUtil.useMSInterop()) {
							// continue skips to the next element, so under interop mechListMIC
							// stays null even when the peer sent one.
							continue;
						}
						mechListMIC = tmpDerValue[i].getData().getOctetString();
						if (debugEnabled) {
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                    _strings[1] + encodeBytes(mechListMIC));
                        }
						break;
					}
					default: {
						// Any tag number above 3 fails the whole token.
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

		if (negResult != null) {
			// NegState
			DerOutputStream negDerValueOS = new DerOutputStream();
			// The Integer passes through its decimal string into a BigInteger, so 1 is written as
			// ENUMERATED 1 inside tag [0].
			negDerValueOS.putEnumerated(new BigInteger(negResult.toString()));
			DerValue stateDerValue = new DerValue(DerValue.createTag(
																	 (byte) 0x80, true, (byte) 0),
				negDerValueOS.toByteArray());
			derValueList.add(stateDerValue);
		}
		if (supportedMech != null) {
			// SupportedMech
			DerOutputStream supportedOS = new DerOutputStream();
			// The Oid is converted via its dotted string into the ObjectIdentifier that the DER
			// writer needs.
			supportedOS.putOID(new ObjectIdentifier(supportedMech.toString()));
			DerValue supportedDerValue = new DerValue(DerValue.createTag(
																		 (byte) 0x80, true, (byte) 1),
				supportedOS.toByteArray());
			derValueList.add(supportedDerValue);
		}
		if (responseToken != null) {
			// ResponseToken
			DerOutputStream responseTokenOS = new DerOutputStream();
			responseTokenOS.putOctetString(responseToken);
			DerValue responseTokenDerValue = new DerValue(DerValue.createTag(
																			 (byte) 0x80, true, (byte) 2),
				responseTokenOS.toByteArray());
			derValueList.add(responseTokenDerValue);
		}
		if (mechListMIC != null) {
			// MechListMIC
			DerOutputStream MechListMICOS = new DerOutputStream();
			MechListMICOS.putOctetString(mechListMIC);
			DerValue mechListMICDerValue = new DerValue(DerValue.createTag(
																		   (byte) 0x80, true, (byte) 3),
				MechListMICOS.toByteArray());
			derValueList.add(mechListMICDerValue);
		} else if (GSSUtil.useMSInterop() && (responseToken != null)) {
			if (debugEnabled) {
            	debug.out(Debug.OPTS_CAT_CONTEXT,
                        _strings[8]);
            }
			// with Microsoft interop, the response token is also sent
			// in the MechListMIC field

			 DerOutputStream MechListMICOS = new DerOutputStream();
			 MechListMICOS.putOctetString(responseToken);
			 DerValue MechListMICDerValue = new DerValue(DerValue.createTag(
			 (byte) 0x80, true, (byte) 3),
			 MechListMICOS.toByteArray());
			 derValueList.add(MechListMICDerValue);
		}
	
		// Elements are added in tag order 0 to 3, and only those present, so all-null fields give
		// an empty SEQUENCE.
		DerValue[] derValueArray = new DerValue[derValueList.size()];
		derValueList.toArray(derValueArray);

		DerOutputStream TargNegTokenDerValueOS = new DerOutputStream();
		TargNegTokenDerValueOS.putSequence(derValueArray);

		return TargNegTokenDerValueOS.toByteArray();
	}

	public Integer getNegResult() {
		return negResult;
	}

	public Oid getSupportedMech() {
		return supportedMech;
	}

	public byte[] getResponseToken() {
		return responseToken;
	}

	public byte[] getMechListMIC() {
		return mechListMIC;
	}

	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(_strings[2]);
		if (negResult != null) {
			str.append(_strings[7] + negResult.toString());
		}
		if (supportedMech != null) {
			str.append(_strings[6] + supportedMech.toString());
		}
		if (responseToken != null) {
			str.append(_strings[3] + encodeBytes(responseToken));
		}
		if (mechListMIC != null) {
            str.append(_strings[5] + encodeBytes(mechListMIC));
        }
		str.append(_strings[4]);
		return str.toString();
	}

	/**
	 * Returns the shared encoder's hex dump text of the bytes; it is used for debug output and
	 * toString.
	 */
	private String encodeBytes(byte[] bytes) {
		return hexDumpEncoder.encode(bytes).toString();
	}

	/**
	 * Character i is XORed with the key picked by i % 5, so the keys cycle every five characters
	 * and XOR with the same key restores the stored form; the result is interned.
	 */
	private static String decodeString(String scrambled) {
		char[] chars = scrambled.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 57;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 98;
				break;
			default:
				key = 34;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
