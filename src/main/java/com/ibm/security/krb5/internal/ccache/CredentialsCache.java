package com.ibm.security.krb5.internal.ccache;

/**
 * Marks the classes of the credentials cache file format: the cache and
 * the stream that reads it.
 */
public interface CredentialsCache {
}
