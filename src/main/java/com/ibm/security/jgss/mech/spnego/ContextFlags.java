package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The SPNEGO ContextFlags BIT STRING of RFC 4178: delegFlag (0),
 * mutualFlag (1), replayFlag (2), sequenceFlag (3), anonFlag (4),
 * confFlag (5), integFlag (6). Bit 0 is the high bit of the first byte.
 */
class ContextFlags {

	private static final String[] NAMES = {
		"deleg", "mutual", "replay", "sequence", "anon", "conf", "integ"
	};

	private final byte[] bits;

	public ContextFlags(DerInputStream in) throws IOException {
		bits = in.getBitString();
	}

	private boolean isSet(int flag) {
		return flag / 8 < bits.length && (bits[flag / 8] & (0x80 >>> (flag % 8))) != 0;
	}

	/** Returns the DER BIT STRING, trailing zero bits dropped as DER asks. */
	public byte[] encode() {
		int last = -1;
		for (int flag = 0; flag < bits.length * 8; flag++) {
			if (isSet(flag)) {
				last = flag;
			}
		}
		int length = (last + 8) / 8;
		byte[] content = new byte[length + 1];
		content[0] = (byte) (last < 0 ? 0 : 7 - last % 8);
		for (int flag = 0; flag <= last; flag++) {
			if (isSet(flag)) {
				content[1 + flag / 8] |= (byte) (0x80 >>> (flag % 8));
			}
		}
		return new DerValue(DerValue.tag_BitString, content).toByteArray();
	}

	public String toString() {
		StringBuffer str = new StringBuffer("ContextFlags:");
		for (int flag = 0; flag < NAMES.length; flag++) {
			if (isSet(flag)) {
				str.append(' ').append(NAMES[flag]);
			}
		}
		return str.toString();
	}
}
