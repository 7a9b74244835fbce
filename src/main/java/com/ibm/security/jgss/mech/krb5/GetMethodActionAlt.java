package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * A privileged action that looks up a public no-argument method of the
 * target class.
 */
final class GetMethodActionAlt implements PrivilegedExceptionAction {

    final Class targetClass;

    private static final String methodName = decodeString("");

    GetMethodActionAlt(Class targetClass) {
        this.targetClass = targetClass;
    }

    /* Decodes a string constant. */
    private static String decodeString(String encoded) {
        int[] key = {44, 36, 24, 29, 85};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    @Override
    public Object run() throws NoSuchMethodException {
        return targetClass.getMethod(methodName);
    }
}
