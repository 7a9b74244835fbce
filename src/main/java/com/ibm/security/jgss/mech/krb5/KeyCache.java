package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Hashtable;

/**
 * A named cache of keys in slots, each slot a table of key bytes by key
 * usage. A cache registers itself and its creation time with the one
 * ExpiringCacheCleaner of the library, a daemon thread started with the
 * first cache, which clears every slot once that time is half its interval old.
 */
final class KeyCache {

    private static final Debug debug = new Debug();
    private static final Hashtable<String, KeyCache> caches = new Hashtable<>();
    private static ExpiringCacheCleaner cleaner;

    private final Hashtable<Integer, byte[]>[] keys;

    /** A cache of the slots given; the first cache sets the cleaner's interval, in seconds. */
    @SuppressWarnings("unchecked")
    KeyCache(String name, int slots, int intervalSeconds) {
        keys = new Hashtable[slots];
        synchronized (KeyCache.class) {
            if (cleaner == null) {
                cleaner = new ExpiringCacheCleaner(intervalSeconds);
                cleaner.setDaemon(true);
                cleaner.start();
            }
        }
        caches.put(name, this);
        cleaner.putTimestamp(name, System.currentTimeMillis());
    }

    static Debug getDebug() {
        return debug;
    }

    static Hashtable<String, KeyCache> getCaches() {
        return caches;
    }

    static Hashtable<Integer, byte[]>[] getKeys(KeyCache cache) {
        return cache.keys;
    }
}
