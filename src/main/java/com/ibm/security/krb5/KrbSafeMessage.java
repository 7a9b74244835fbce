/*
 * Builds and checks KRB-SAFE messages, which carry user data in the clear with a keyed checksum.
 * One constructor encodes: it picks the key, fills a KRBSafeBody with the data, optional
 * timestamp, sequence number and addresses, checksums the encoded body and encodes the whole
 * message for getEncodedSafe. The other constructor parses the bytes, verifies the checksum with
 * the same key choice, then calls checkTimestampAndAddresses and exposes the data through
 * getUserData. Each instance fills only one of the two byte arrays, so the getter for the other
 * returns null.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBSafe;
import com.ibm.security.krb5.internal.KRBSafeBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;

class KrbSafeMessage extends KrbMessage {
    /**
     * The encoded KRBSafe message.
     */
    private byte[] encodedSafe = null;

    /**
     * The extracted user data from a KRBSafe.
     */
    private byte[] userData = null;

    /**
     * Constructor that encodes data into a KRBSafe message.
     */
    public KrbSafeMessage(byte[] data,
                          Credentials serverCreds,
                          EncryptionKey subSessionKey,
                          KerberosTime timestamp,
                          SeqNumber seqNumber,
                          HostAddress sAddress,
                          HostAddress rAddress)
            throws KrbException, IOException {
        // A non-null sub-session key takes precedence over the session key, and serverCreds is
        // only dereferenced when subSessionKey is null.
        EncryptionKey key = null;
        if (subSessionKey != null) {
            key = subSessionKey;
        } else {
            key = serverCreds.sessionKey;
        }
        this.encodedSafe = encodeSafe(data,
                key,
                timestamp,
                seqNumber, sAddress, rAddress);
    }

    /**
     * Constructor decodes data as if it is a KRBSafe message, checks if the
     * fields are valid and then get the contained user data.
     */
    public KrbSafeMessage(byte[] data,
                          Credentials serverCreds,
                          EncryptionKey subSessionKey,
                          SeqNumber seqNumber,
                          HostAddress sAddress,
                          HostAddress rAddress,
                          boolean useSequenceNumber,
                          boolean doTimeStamp)
            throws KrbException, IOException {

        // Parsing comes first, so malformed input fails here before any key is chosen or any field
        // is checked.
        KRBSafe safe = new KRBSafe(data);

        EncryptionKey key = null;
        if (subSessionKey != null) {
            key = subSessionKey;
        } else {
            key = serverCreds.sessionKey;
        }
        // Unlike the encoding constructor, serverCreds must be non-null here even with a
        // sub-session key, because its client principal and that principal's realm are passed on
        // for the checks.
        this.userData = verifySafe(safe,
                key,
                seqNumber,
                sAddress, rAddress,
                useSequenceNumber,
                doTimeStamp,
                serverCreds.client,
                serverCreds.client.getRealm());
    }

    /**
     * Returns the encoded KRBSafe message.
     *
     * @return the encoded KRBSafe message
     */
    public byte[] getEncodedSafe() {
        return this.encodedSafe;
    }

    /**
     * Returns the user data extracted from the KRBSafe message.
     *
     * @return the extracted user data
     */
    public byte[] getUserData() {
        return this.userData;
    }

    /**
     * Creates (encodes) a KRBSafe message.
     */
    private byte[] encodeSafe(byte[] data,
                              EncryptionKey key,
                              KerberosTime timestamp,
                              SeqNumber seqNumber,
                              HostAddress sAddress,
                              HostAddress rAddress)
            throws Asn1Exception, IOException, KdcErrException,
            KrbApErrException, KrbCryptoException {
        Integer usec = null;
        Integer seqNo = null;
        if (timestamp != null) {
            // Microseconds are read from the same timestamp, so usec is set only when a timestamp
            // is given.
            usec = new Integer(timestamp.getMicroSeconds());
        }
        if (seqNumber != null) {
            // The current value is read before step moves the shared counter on, so this body
            // carries the value read and the counter is advanced even if a later encoding step
            // throws.
            seqNo = new Integer(seqNumber.current());
            seqNumber.step();
        }
        KRBSafeBody safeBody =
                new KRBSafeBody(data, timestamp, usec, seqNo, sAddress, rAddress);
        // The checksum covers the ASN.1 encoding of the body alone, computed with the default
        // KRB-SAFE checksum type and the chosen key.
        byte[] safeBodyBytes = safeBody.asn1Encode();
        Checksum safeCksum =
                new Checksum(Checksum.SAFECKSUMTYPE_DEFAULT, safeBodyBytes, key);
        KRBSafe safeMessage = new KRBSafe(safeBody, safeCksum);
        byte[] safeBytes;
        safeBytes = safeMessage.asn1Encode();
        safeBytes = safeMessage.asn1Encode();
        return safeBytes;
    }

    /**
     * To verify the content of the KRBSafe
     */
    private byte[] verifySafe(KRBSafe safeMessage,
                              EncryptionKey key,
                              SeqNumber seqNumber,
                              HostAddress sAddress,
                              HostAddress rAddress,
                              boolean useSequenceNumber,
                              boolean doTimestamp,
                              PrincipalName principal,
                              Realm localRealm)
            throws Asn1Exception, KdcErrException, KrbApErrException,
            IOException, KrbCryptoException {
        // The body is re-encoded from the parsed fields and the keyed checksum is verified over
        // those bytes; a mismatch raises KrbApErrException with code 41.
        byte[] safeBodyBytes = safeMessage.safeBody.asn1Encode();
        try {
            if (!safeMessage.cksum.verifyKeyedChecksum(safeBodyBytes, key)) {
                throw new KrbApErrException(41);
            }
        } catch (Asn1Exception e) {
            throw e;
        }
        // These checks run only after the checksum has passed, comparing the received timestamp,
        // sequence number and addresses against the local SeqNumber and expected addresses.
        checkTimestampAndAddresses(safeMessage.safeBody.timestamp,
                safeMessage.safeBody.usec,
                safeMessage.safeBody.seqNumber,
                safeMessage.safeBody.sAddress, safeMessage.safeBody.rAddress,
                seqNumber,
                sAddress, rAddress,
                useSequenceNumber,
                doTimestamp,
                principal,
                localRealm);
        return safeMessage.safeBody.userData;
    }
}
