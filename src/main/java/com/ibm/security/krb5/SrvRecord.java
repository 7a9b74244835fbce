/*
 * Parses a four-field, space-separated SRV-style string into priority, weight and a host-and-port
 * string built as fourth field, colon, third field, and orders records by priority and then by
 * whether weight is zero.
 */
package com.ibm.security.krb5;

import java.util.StringTokenizer;

class SrvRecord implements Comparable{
    int priority;
    int weight;
    int port;
    String hostAndPort;

    SrvRecord(String srvString) throws Exception{
        StringTokenizer stk = new StringTokenizer(srvString," ");

        // Any other token count raises IllegalArgumentException, and non-numeric first or second
        // fields raise NumberFormatException; "0 5 88 hostA" gives priority 0, weight 5 and
        // "hostA:88".
        if (stk.countTokens() == 4){
            priority = Integer.parseInt(stk.nextToken());
            weight = Integer.parseInt(stk.nextToken());
            String p = stk.nextToken();
            String xport = stk.nextToken();
            hostAndPort = xport + ":" + p;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int compareTo(Object o) {
        int ret = 0;

        SrvRecord srv2 = (SrvRecord) o;

        try{
            // Lower priority sorts first; at equal priority a zero-weight record sorts before a
            // nonzero one, and two nonzero weights compare as equal.
            if(this.priority > srv2.priority) {
                ret = 1;
            }else if (this.priority < srv2.priority){
                ret = -1;
            }else if (this.weight == 0 && srv2.weight != 0){
                ret = -1;
            }else if (this.weight == 0 && srv2.weight == 0){
                ret = 0;
            }else if (this.weight != 0 && srv2.weight == 0){
                ret = 1;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        return ret;
    }
}
