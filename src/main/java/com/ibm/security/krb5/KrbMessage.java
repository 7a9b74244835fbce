package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;

/**
 * The checks that a received KRB-SAFE or KRB-PRIV message passes (RFC 4120
 * section 3.4.1).
 */
abstract class KrbMessage {

    /**
     * Checks the message's fields against what the receiver expects:
     * KRB_AP_ERR_SKEW (37) for a timestamp outside libdefaults clockskew
     * (seconds, 300), KRB_AP_ERR_BADORDER (42) for a sequence number other
     * than the expected one, which then steps, KRB_AP_ERR_BADADDR (38) for a
     * sender or receiver address other than the expected one.
     */
    void checkTimestampAndAddresses(KerberosTime timestamp, Integer usec, Integer seqNumber,
            HostAddress sAddress, HostAddress rAddress, SeqNumber expectedSeqNumber,
            HostAddress expectedSAddress, HostAddress expectedRAddress, boolean useSequenceNumber,
            boolean doTimestamp, PrincipalName principal, Realm localRealm) throws KrbApErrException {
        if (doTimestamp) {
            long skew = 300;
            try {
                String configured = Config.getInstance().getDefault("clockskew", "libdefaults");
                skew = configured == null ? skew : Long.parseLong(configured.trim());
            } catch (KrbException e) {
                // unreadable krb5.conf: the default skew
            }
            if (timestamp == null || Math.abs(System.currentTimeMillis() - timestamp.getTime()) > skew * 1000) {
                throw new KrbApErrException(37);
            }
        }
        if (useSequenceNumber) {
            if (seqNumber == null || expectedSeqNumber == null || seqNumber != expectedSeqNumber.current()) {
                throw new KrbApErrException(42);
            }
            expectedSeqNumber.step();
        }
        if (expectedSAddress != null && !expectedSAddress.equals(sAddress)
                || expectedRAddress != null && rAddress != null && !expectedRAddress.equals(rAddress)) {
            throw new KrbApErrException(38);
        }
    }
}
