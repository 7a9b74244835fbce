/*
 * Exposes the SPNEGO mechanism OID as a shared constant that is built once when the class loads.
 * The dotted string is first unscrambled and then parsed in the static block.
 */
package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Oid for the SPNEGO mech.
 */
public final class SPNEGOMechOID {

    // stored XOR-scrambled and unscrambled when the class loads
    private static final String oidString = decodeString("");

    /**
     * Null if the string fails to parse as an Oid, so callers must allow for null.
     */
    public static final Oid MechOID;

    static {
        // oidString is declared above this block, so its initializer runs first and the string is
        // set by the time it is parsed here.
        Oid tmp = null;
        try {
            tmp = new Oid(
                oidString);
        } catch (GSSException e) {
            tmp = null;
        }

        MechOID = tmp;
    }

    /**
     * Character i is XORed with the key for position i % 5, so the five keys cycle along the
     * string and XOR with the same key restores the stored form.
     */
    private static String decodeString(String scrambled) {
        char[] chars = scrambled.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 6;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 66;
                break;
            case 3:
                key = 78;
                break;
            default:
                key = 44;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
