/*
 * Sends a Kerberos request to a realm's KDCs one at a time, in the order KdcHostTracker gives, and
 * returns the first reply. Each attempt runs as a privileged KdcSendTask through exchange. A UDP
 * reply that is a RESPONSE_TOO_BIG error is sent again over TCP to the same KDC. Failing KDCs are
 * marked in KdcHostTracker and answering ones unmarked, so that state carries over between calls.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 * Sends a request to the KDCs of a realm (Config.getKDCList) until one
 * answers. libdefaults settings: kdc_timeout (milliseconds, 30000),
 * max_retries (3), udp_preference_limit (bytes, 1465: a larger request goes
 * over TCP, as does any request the KDC answers with RESPONSE_TOO_BIG) and
 * kdc_bad_policy (trylast, the default, or none; see BadKdcPolicy).
 */
public final class KdcComm {

    private static final Krb5Debug debug = new Krb5Debug("KdcComm");

    private final String realm;

    public KdcComm(String realm) throws KrbException {
        // A null realm means the default realm from krb5.conf.
        this.realm = realm == null ? Config.getInstance().getDefaultRealm() : realm;
    }

    static Krb5Debug getDebug() {
        return debug;
    }

    static BadKdcPolicy getBadKdcPolicy() {
        try {
            // A missing setting gives null, which does not equal none and so picks TRY_LAST; an
            // unreadable config does the same.
            return "none".equalsIgnoreCase(Config.getInstance().getDefault("kdc_bad_policy", "libdefaults"))
                    ? BadKdcPolicy.NONE : BadKdcPolicy.TRY_LAST;
        } catch (KrbException e) {
            return BadKdcPolicy.TRY_LAST;
        }
    }

    /** Returns the first reply; the IOException of the last KDC tried if none answers. */
    public byte[] send(byte[] request) throws IOException, KrbException {
        Config config = Config.getInstance();
        String kdcs = config.getKDCList(realm);
        if (kdcs == null) {
            throw new KrbException("No KDC known for realm " + realm, true);
        }
        int timeout = setting(config, "kdc_timeout", 30000);
        int retries = setting(config, "max_retries", 3);
        // The transport is chosen once per call from the request size: with the default limit, a
        // 1466-byte request goes over TCP and a 1465-byte one over UDP.
        boolean useTcp = request.length > setting(config, "udp_preference_limit", 1465);
        IOException failure = null;
        for (String kdc : KdcHostTracker.getOrderedHosts(kdcs)) {
            int colon = kdc.lastIndexOf(':');
            // An entry such as [::1]:750 splits at its last colon into host ::1 and port 750; an
            // entry without a colon uses port 88.
            String host = colon < 0 ? kdc : kdc.substring(0, colon).replaceAll("^\\[|\\]$", "");
            int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
            try {
                byte[] reply = exchange(host, port, useTcp, timeout, retries, request);
                // A TCP reply is returned as it is, even if it is an error.
                if (!useTcp && isResponseTooBig(reply)) {
                    reply = exchange(host, port, true, timeout, retries, request);
                }
                // Success clears an earlier mark, so this KDC is no longer treated as bad.
                KdcHostTracker.unmarkHost(kdc);
                return reply;
            } catch (IOException e) {
                debug.out(Krb5Debug.KDC, "KDC " + kdc + " failed: " + e);
                KdcHostTracker.markHost(kdc);
                failure = e;
            }
        }
        throw failure;
    }

    private static byte[] exchange(String host, int port, boolean useTcp, int timeout, int retries,
            byte[] request) throws IOException, KrbException {
        try {
            return AccessController.doPrivileged(new KdcSendTask(host, port, useTcp, timeout, retries, request));
        } catch (PrivilegedActionException e) {
            // Unwraps the checked exception that KdcSendTask threw; anything other than a
            // KrbException is cast to IOException.
            if (e.getException() instanceof KrbException) {
                throw (KrbException) e.getException();
            }
            throw (IOException) e.getException();
        }
    }

    private static boolean isResponseTooBig(byte[] reply) {
        try {
            // Tag byte 0x7E is [APPLICATION 30], a KRB-ERROR, and error code 52 is
            // RESPONSE_TOO_BIG. A reply that fails to parse counts as not too big and is returned
            // to the caller.
            return reply.length > 0 && reply[0] == 0x7E && new KRBError(reply).getErrorCode() == 52;
        } catch (IOException | KrbException e) {
            return false;
        }
    }

    private static int setting(Config config, String name, int otherwise) {
        String value = config.getDefault(name, "libdefaults");
        // Spaces are trimmed first; a value that is not a number throws NumberFormatException.
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }
}
