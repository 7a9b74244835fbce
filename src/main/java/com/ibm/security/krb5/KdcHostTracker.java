/*
 * Keeps one process-wide set of KDC host names that have failed, and uses it to order a
 * whitespace-separated KDC list before hosts are contacted. markHost and unmarkHost add and remove
 * entries, resetFailedHosts empties the set, and getOrderedHosts splits the list and, under the
 * TRY_LAST bad-KDC policy, moves failed hosts after the others. Every read or write of the set
 * goes through a synchronized static helper, so all callers share the class lock.
 */
package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class KdcHostTracker {
    private static Set<String> failedHosts;

    static {
        messages = new String[] {decode(""), decode(""), decode("")};
        failedHosts = new HashSet<>();
    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String tmpString) {
        String string = "";
        for (char c : tmpString.toCharArray()) {
            // The key index comes from the length of the output built so far, which equals the
            // input position, so character i uses key entry i mod 5.
            int mod5 = string.length() % 5;
            string += (char) (c ^ (mod5 == 0 ? '%' :
                    mod5 == 1 ? '\t' :
                            mod5 == 2 ? '\032' :
                                    mod5 == 3 ? 'H' : 'J'));
        }
        return string.intern();
    }

    private static synchronized void addFailedHost(String kdcHost) {
        KdcComm.getDebug().out(Krb5Debug.KDC, messages[2] + kdcHost);
        failedHosts.add(kdcHost);
    }

    private static synchronized void removeFailedHost(String kdcHost) {
        KdcComm.getDebug().out(Krb5Debug.KDC, messages[1] + kdcHost);
        failedHosts.remove(kdcHost);
    }

    private static synchronized boolean containsFailedHost(String kdcHost) {
        return failedHosts.contains(kdcHost);
    }

    private static synchronized void clearFailedHosts() {
        KdcComm.getDebug().out(Krb5Debug.KDC, messages[0]);
        failedHosts.clear();
    }

    // With the TRY_LAST policy, failed hosts are moved to the end of the list
    private static synchronized String[] orderHosts(String kdcList) {
        // StringTokenizer with default delimiters splits on spaces, tabs, newlines, carriage
        // returns and form feeds; an empty or blank list yields an empty array.
        StringTokenizer tokenizer = new StringTokenizer(kdcList);
        List<String> orderedHosts = new ArrayList<>();
        // For list "a b c" with b marked failed, the result is {a, c, b}; order within each group
        // is kept. Under any other policy the input order comes back unchanged and the failed set
        // is not consulted.
        if (KdcComm.getBadKdcPolicy() == BadKdcPolicy.TRY_LAST) {
            List<String> failedList = new ArrayList<>();
            while (tokenizer.hasMoreTokens()) {
                String kdcString = tokenizer.nextToken();
                if (failedHosts.contains(kdcString)) {
                    failedList.add(kdcString);
                } else {
                    orderedHosts.add(kdcString);
                }
            }
            orderedHosts.addAll(failedList);
        } else {
            while (tokenizer.hasMoreTokens()) {
                orderedHosts.add(tokenizer.nextToken());
            }
        }
        return (String[]) orderedHosts.toArray(new String[orderedHosts.size()]);
    }

    static void resetFailedHosts() {
        clearFailedHosts();
    }

    static String[] getOrderedHosts(String kdcs) {
        return orderHosts(kdcs);
    }

    static void unmarkHost(String kdcHost) {
        removeFailedHost(kdcHost);
    }

    static void markHost(String kdcHost) {
        addFailedHost(kdcHost);
    }

    static boolean isFailedHost(String kdcHost) {
        return containsFailedHost(kdcHost);
    }

    /**
     * Index 2 prefixes the log line for marking a host, 1 the one for unmarking, and 0 is the
     * whole log line for a reset.
     */
    private static final String[] messages;
}
