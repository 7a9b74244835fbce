/*
 * Decodes a system property name once, at class load, so that each call to run can return that
 * property's value, or null when it is unset.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyLookupAction implements PrivilegedAction {
	final KrbToolOptions owner;
	
	private static final String propertyName;
	static {
		// Decodes the encoded literal.
		char[] cs = "".toCharArray();
		for (int i = 0, n = cs.length; i < n; i++) {
			// Each char is XORed with the key picked by its index mod 5, so index 9 takes the
			// default key.
			switch (i % 5) {
			case 0:
				cs[i] ^= 0x4;
				break;
			case 1:
				cs[i] ^= 0x5f;
				break;
			case 2:
				cs[i] ^= 0x5b;
				break;
			case 3:
				cs[i] ^= 0x7d;
				break;
			default:
				cs[i] ^= 0x36;
				break;
			}
		}
		propertyName = new String(cs).intern();
	}

	SystemPropertyLookupAction(KrbToolOptions owner) {
		this.owner = owner;
	}
	
	@Override
	public Object run () {
		return System.getProperty(propertyName);
	}
}
