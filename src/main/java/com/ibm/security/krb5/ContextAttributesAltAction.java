/*
 * Same lookup as ContextAttributesAction, except the requested ids come from
 * KrbServiceLocator.getAltAttributeIds(); run returns the attributes found for the given name.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

final class ContextAttributesAltAction
        implements PrivilegedExceptionAction<Attributes> {

    final Context context;
    final String attributeName;

    ContextAttributesAltAction(Context context, String attributeName) {
        this.context = context;
        this.attributeName = attributeName;
    }

    @Override
    public Attributes run() throws Exception {
        // context must be a DirContext, otherwise the cast throws ClassCastException, which
        // escapes run like any naming failure.
        return ((DirContext) context).getAttributes(attributeName,
                KrbServiceLocator.getAltAttributeIds());
    }
}
