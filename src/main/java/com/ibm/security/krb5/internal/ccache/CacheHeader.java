package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 4 cache file: its remaining length, the last tag
 * read and the KDC time offset (tag 1), if any.
 */
public class CacheHeader {

    final int length;
    final int lastTag;
    final Integer seconds;
    final Integer microseconds;

    CacheHeader(int length, int lastTag, Integer seconds, Integer microseconds) {
        this.length = length;
        this.lastTag = lastTag;
        this.seconds = seconds;
        this.microseconds = microseconds;
    }
}
