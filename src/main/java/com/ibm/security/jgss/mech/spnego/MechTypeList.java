/*
 * Holds an ordered array of mechanism OIDs and converts it to and from a DER SEQUENCE of OBJECT
 * IDENTIFIERs. The constructors that take Oid objects or dotted strings reject null or empty
 * input. decode builds the array from whatever the SEQUENCE holds. Both encode and decode pass
 * through ObjectIdentifier, converting via the dotted string form.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The class that represents the SPNEGO MechTypeList.
 */
class MechTypeList {

	private Oid[] oids;

	public MechTypeList(Oid[] oids) {
		if ((oids == null) || (oids.length == 0)) {
			throw new IllegalArgumentException(_strings[3]);
		}
		// Cloning the array stops callers from swapping entries later, but the Oid objects
		// themselves are shared.
		this.oids = (Oid[]) oids.clone();
	}

	public MechTypeList(String[] oidstrings)
	throws IllegalArgumentException {
		if ((oidstrings == null) || (oidstrings.length == 0)) {
			throw new IllegalArgumentException(_strings[0]);
		}
		oids = new Oid[oidstrings.length];
		for (int i = 0; i < oidstrings.length; i++) {
			try {
				oids[i] = new Oid(oidstrings[i]);
			} catch (Exception e) {
				// A parse failure in any entry is reported as IllegalArgumentException, and the
				// original exception is dropped.
				throw new IllegalArgumentException(_strings[1]);
			}
		}
	}

	public MechTypeList(DerInputStream in)
	throws GSSException, IOException {
		decode(in);
	}

	private void decode(DerInputStream in)
	throws GSSException, IOException {
		DerValue[] derValues = in.getSequence(3);
		// An empty SEQUENCE yields a zero-length array here, unlike the constructors, which reject
		// empty input.
		oids = new Oid[derValues.length];

		for (int i = 0; i < derValues.length; i++) {
			// Each element's full DER encoding, tag included, is read again as an ObjectIdentifier
			// and then turned into an Oid via its dotted string.
			ObjectIdentifier objectId = new ObjectIdentifier(new DerInputStream(
						derValues[i]
						.toByteArray()));
			oids[i] = new Oid(objectId.toString());
		}
	}

	public byte[] encode() throws IOException {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		for (int i = 0; i < oids.length; i++) {
			ObjectIdentifier objectId = new ObjectIdentifier(oids[i].toString());
			DerOutputStream dout = new DerOutputStream();
			dout.putOID(objectId);
			byte[] oidbytes = dout.toByteArray();
			bin.write(oidbytes);
		}
		// 0x30 is the DER SEQUENCE tag; the concatenated OID encodings become its contents in
		// array order.
		DerValue der = new DerValue((byte) 0x30, bin.toByteArray());
		bin.close();

		return der.toByteArray();
	}

	public Oid[] getOids()  {
		return (Oid[]) oids.clone();
	}

	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(_strings[2]);
		for (int i = 0; i < oids.length; i++) {
			// Writes one OID per line, in array order.
			str.append(oids[i] + "\n");
		}
		return str.toString();
	}

	// messages are stored XOR-scrambled and unscrambled when the class loads
	private static final String[] _strings = {
		decodeString(""),
		decodeString(""),
		decodeString(""),
		decodeString(""),
	};

	private static String decodeString(String scrambled) {
		char[] chars = scrambled.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 99;
				break;
			case 1:
				key = 98;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 18;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
