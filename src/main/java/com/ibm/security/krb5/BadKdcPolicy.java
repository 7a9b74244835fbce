package com.ibm.security.krb5;

/**
 * What is done with a KDC that failed: TRY_LAST puts it at the end of the
 * list until it answers again; NONE keeps the listed order.
 */
enum BadKdcPolicy {
    TRY_LAST, NONE
}
