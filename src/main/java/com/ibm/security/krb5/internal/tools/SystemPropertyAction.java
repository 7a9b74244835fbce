/*
 * Decodes one system property name when the class loads, then run returns that property's value,
 * or null if it is unset, through the PrivilegedAction interface.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
	final KrbToolOptions owner;
	
	private static final String propertyName;
	static {
		// Decodes the encoded literal.
		char[] cs = "".toCharArray();
		for (int i = 0, n = cs.length; i < n; i++) {
			// The XOR key cycles with the index mod 5, so index 7 takes the case 2 key.
			switch (i % 5) {
			case 0:
				cs[i] ^= 0x45;
				break;
			case 1:
				cs[i] ^= 0x55;
				break;
			case 2:
				cs[i] ^= 0x16;
				break;
			case 3:
				cs[i] ^= 0x62;
				break;
			default:
				cs[i] ^= 0x6;
				break;
			}
		}
		propertyName = new String(cs).intern();
	}

	SystemPropertyAction(KrbToolOptions owner) {
		this.owner = owner;
	}
	
	@Override
	public Object run () {
		return System.getProperty(propertyName);
	}
}
