package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A thread that periodically clears the keys of caches whose timestamp is
 * at least half an interval old.
 */
class ExpiringCacheCleaner extends Thread {

    /* the time interval between wakeups */
    long intervalMillis;

    /* maps cache names to timestamps */
    Hashtable timestamps = new Hashtable();

    boolean active;

    /**
     * Constructs a cleaner thread that wakes up after the specified interval.
     * @param interval the number of seconds between wakeups.
     */
    ExpiringCacheCleaner(int interval) {
        intervalMillis = interval * 1000;
    }

    /**
     * Records the timestamp for the named cache.
     */
    public synchronized void putTimestamp(String key, long time) {
        timestamps.put(key, new Long(time));
    }

    @Override
    public void run() {
        while (true) {
            try {
                sleep(intervalMillis);
            } catch (InterruptedException ie) {
            }
            KeyCache.getDebug().out(Debug.OPTS_CAT_CONTEXT,
                messages[0]);
            long now = System.currentTimeMillis();
            Enumeration names = timestamps.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                KeyCache encCache =
                    (KeyCache) KeyCache.getCaches().get(name);
                synchronized (encCache) {
                    long diff = now - ((Long)timestamps.get(name)).longValue();
                    if (diff >= intervalMillis / 2) {
                        KeyCache.getDebug().out(Debug.OPTS_CAT_CONTEXT,
                        messages[1]);
                        for (int i = 0; i < KeyCache.getKeys(encCache).length; i++) {
                            if (KeyCache.getKeys(encCache)[i] != null) {
                                KeyCache.getKeys(encCache)[i].clear();
                                KeyCache.getKeys(encCache)[i] = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /* Decodes a string constant. */
    private static String decodeString(String encoded) {
        int[] key = {80, 15, 118, 36, 10};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    private static final String[] messages = {
        decodeString(""),
        decodeString("")
    };
}
