/*
 * Seals data into a KRB-SAFE message with a session key, sequence number, and sender and receiver
 * addresses, then reads it back and checks that each fault is refused with its own code. seal
 * builds a message from the shared creds and addresses. refusal parses a message against an
 * expected sequence number and receiver and returns the code of the KrbApErrException that must be
 * thrown.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class KrbSafeMessageTest {

    static final byte[] DATA = "pay bob 10".getBytes(StandardCharsets.US_ASCII);

    final Credentials creds = credentials();
    final HostAddress sender = address("127.0.0.1");
    final HostAddress receiver = address("127.0.0.2");

    static Credentials credentials() {
        try {
            return new Credentials(null, new PrincipalName("alice@TEST.REALM"),
                    new PrincipalName("host/localhost@TEST.REALM"), CryptoTest.aesKey(17));
        } catch (KrbException e) {
            throw new IllegalStateException(e);
        }
    }

    static HostAddress address(String ip) {
        try {
            return new HostAddress(InetAddress.getByName(ip));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new SeqNumber for each call, so the sealed message carries exactly seq.
     */
    byte[] seal(KerberosTime time, int seq) throws Exception {
        return new KrbSafeMessage(DATA, creds, null, time, new SeqNumber(seq), sender, receiver).getEncodedSafe();
    }

    int refusal(byte[] message, int expectedSeq, HostAddress expectedReceiver) {
        // The same creds and sender as seal are used, so only the expected sequence number and
        // receiver vary between calls.
        return assertThrows(KrbApErrException.class, () -> new KrbSafeMessage(message, creds, null,
                new SeqNumber(expectedSeq), sender, expectedReceiver, true, true)).returnCode();
    }

    @Test
    void sealedMessageGivesItsDataBack() throws Exception {
        SeqNumber senderSeq = new SeqNumber(7);
        byte[] message = new KrbSafeMessage(DATA, creds, null, new KerberosTime(true), senderSeq,
                sender, receiver).getEncodedSafe();
        // Sealing advances the sender's counter from 7 to 8, and reading advances the receiver's
        // expected counter the same way, keeping both sides in step.
        assertEquals(8, senderSeq.current());
        SeqNumber expected = new SeqNumber(7);
        assertArrayEquals(DATA, new KrbSafeMessage(message, creds, null, expected, sender, receiver,
                true, true).getUserData());
        assertEquals(8, expected.current());
    }

    @Test
    void faultsAreRefusedWithTheirCodes() throws Exception {
        byte[] altered = seal(new KerberosTime(true), 7);
        // KRB-SAFE carries user data unencrypted, so the bytes of "pay" can be found in the
        // encoding; changing p to P breaks the checksum and gives 41, "Message stream modified".
        for (int i = 0; i + 2 < altered.length; i++) {
            if (altered[i] == 'p' && altered[i + 1] == 'a' && altered[i + 2] == 'y') {
                altered[i] = 'P';
            }
        }
        assertEquals(41, refusal(altered, 7, receiver));
        // The cases are: sequence 7 sealed but 8 expected; a timestamp 600000 ms (ten minutes)
        // old; and a receiver address other than the one sealed.
        assertEquals(42, refusal(seal(new KerberosTime(true), 7), 8, receiver));
        assertEquals(37, refusal(seal(new KerberosTime(System.currentTimeMillis() - 600_000), 7), 7, receiver));
        assertEquals(38, refusal(seal(new KerberosTime(true), 7), 7, address("127.0.0.3")));
    }
}
