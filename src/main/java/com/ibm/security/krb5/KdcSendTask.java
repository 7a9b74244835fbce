/*
 * Sends one encoded request to a single KDC host and port and returns the raw reply bytes,
 * packaged as a privileged action. run picks the transport: with useTcp false it first tries the
 * protocol named by messages[0] and falls back to messages[1] if that throws or yields null; with
 * useTcp true it goes straight to messages[1]. sendVia makes up to retries attempts, each on a
 * fresh NetClient that is closed afterwards, and logs each attempt through KdcComm's debug output.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.NetClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcSendTask implements PrivilegedExceptionAction<byte[]> {
    private String kdcHost;
    private int kdcPort;
    private boolean useTcp;
    private int timeout;
    private int retries;
    private byte[] request;

    private static final String[] messages;

    static {
        messages = new String[] {decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("")};
    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String tmpString) {
        String string = "";
        for (char c : tmpString.toCharArray()) {
            int mod5 = string.length() % 5;
            string += (char) (c ^ (mod5 == 0 ? '&' :
                    mod5 == 1 ? 'p' :
                            mod5 == 2 ? '!' :
                                    mod5 == 3 ? '\r' : 'Y'));
        }
        return string.intern();
    }

    public KdcSendTask(String kdcHost, int kdcPort, boolean useTcp, int timeout, int retries, byte[] request) {
        this.kdcHost = kdcHost;
        this.kdcPort = kdcPort;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.retries = retries;
        this.request = request;
    }

    @Override
    public byte[] run() throws IOException, KrbException {
        byte[] response = null;
        // Any exception from the first transport is discarded so the second still gets a chance;
        // only failures of the second transport reach the caller.
        if (!useTcp)
            try {
                response = sendVia(messages[0]);
            } catch (Exception exception) {
            }
        try {
            if (response == null || useTcp)
                response = sendVia(messages[1]);
        } catch (Exception f) {
            throw f;
        }
        return response;
    }

    private byte[] sendVia(String protocol)
            throws IOException, KrbException {
        byte[] response = null;

        // With retries zero or less the loop never runs and null is returned without contacting
        // the host.
        for (int index = 1; index <= retries; index++) {
            NetClient netClient = NetClient.getInstance(protocol, kdcHost, kdcPort, timeout);
            KdcComm.getDebug().out(Krb5Debug.KDC, messages[3] + kdcHost +
                    " " + protocol + "" + kdcPort + messages[6] + timeout + messages[2] + index + messages[5] + request.length);
            try {
                // A successful receive returns at once; the finally block still closes the client
                // before the value leaves the method.
                netClient.send(request);
                response = netClient.receive();
                return response;
            } catch (IOException e) {
                KdcComm.getDebug().out(Krb5Debug.KDC, messages[4] + index);
                // Earlier IOExceptions are only logged; with retries 3, failures on attempts 1 and
                // 2 lead to attempt 3, and a failure there is rethrown.
                if (index == retries) {
                    throw e;
                }
            } finally {
                try {
                    // An IOException thrown by close propagates from the finally block and takes
                    // the place of the attempt's result or exception.
                    if (netClient != null)
                        netClient.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        return response;
    }
}
