/*
 * Builds and reads the Kerberos GSS-API context-establishment tokens. Each token is a 2-byte token
 * ID followed by the ASN.1 encoding of an AP-REQ, AP-REP or KRB-ERROR message; a request's
 * authenticator also carries a checksum holding a channel-binding digest, flags and an optional
 * delegated credential. Each constructor fixes a version (1 to 3) and usually a state, and the
 * version decides which operations work: encode() accepts only version 1, and copy() accepts only
 * version 2. copy() decodes the held bytes into new version-3 tokens, and only version-3 request
 * tokens answer getFlags, getKrbCred and getPayload. For a request, encode() builds the checksum
 * with buildChecksumData, wraps it in an Authenticator encrypted under the session key, and pairs
 * that with the ticket; parseToken reads the same checksum layout back.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class GssKrb5Token extends Krb5Token {

    /**
     * Passed as the type of the authenticator Checksum that encode() builds around the bytes from
     * buildChecksumData.
     */
    public static final int CHECKSUM_TYPE = 0x8003;

    /**
     * 24 = 4-byte checksum length + 16-byte binding digest + 4-byte flags; parseToken rejects
     * shorter input and treats exactly 24 bytes as having no delegation field.
     */
    public static final int HEADER_LENGTH = 24;

    static final byte NULL_FLAG = 0;

    /**
     * Written as the leading length field by buildChecksumData and required to match exactly by
     * parseToken; it is also how many digest bytes parseToken copies into payload.
     */
    public static final int CHECKSUM_LENGTH = 16;

    /**
     * Each token ID pairs a message kind (1, 2 or 3) with a 0 byte; encode() writes
     * TOKEN_ID_LENGTH bytes of it before the message, and copy() compares the first two held bytes
     * against these arrays.
     */
    public static final byte[] AP_REQ_ID = { 1,0 };

    public static final byte[] AP_REP_ID = { 2,0 };

    public static final byte[] KRB_ERROR_ID = { 3,0 };

    public static final int TOKEN_ID_LENGTH = 2;

    /**
     * The state picks which message encode() writes and which getter answers; the byte[]
     * constructor leaves it at STATE_INITIAL.
     */
    static final int STATE_INITIAL = 0;

    static final int STATE_REQUEST = 1;

    static final int STATE_REPLY = 2;

    static final int STATE_ERROR = 3;

    private APRep apRep = null;

    private APReq apReq = null;

    private KRBError krbError = null;

    /**
     * Holds the caller's whole buffer, while encodedToken holds only the slice given by off and
     * len.
     */
    private byte[] rawToken = null;

    private int state = STATE_INITIAL;

    private APOptions apOptions = null;

    /**
     * Boxed into the Authenticator as its sequence number when encode() builds a request.
     */
    private int sequenceNumber = 0;

    /**
     * When null, buildChecksumData substitutes ChannelBindingDigest.zeroDigest() for the computed
     * digest.
     */
    private ChannelBindingDigest channelBindings = null;

    /**
     * Filled by parseToken with the 16 digest bytes that follow the length field; stays null until
     * parseToken runs.
     */
    private byte[] payload = null;

    /**
     * Written into the checksum on the initiator side, and overwritten by parseToken with the
     * flags read from received bytes.
     */
    private int flags = 0;

    /**
     * When non-null on the request side, buildChecksumData appends the delegation field;
     * parseToken sets it when the checksum carries one.
     */
    private KRBCred krbCred = null;

    /**
     * Set only when encode() builds the AP-REQ from credentials, so it stays null for tokens built
     * from an APReq or from bytes.
     */
    private Authenticator authenticator = null;

    private Credentials credentials = null;

    // used to back this token if token is created from another byte[].
    private byte[] encodedToken = null;

    private EncryptionKey subKey = null;

    /**
     * Chooses the allowed operations: 1 for encode(), 2 for copy(), and 3 for the request
     * accessors guarded by version checks.
     */
    private int version;

    /**
     * GssKrb5Token Constructor for an initiator request
     *
     * @exception GSSException
     *                if the version is not 1, 2 or 3
     */
    GssKrb5Token(int version, APOptions apOptions, Credentials credentials,
            int sequenceNumber, ChannelBindingDigest channelBindings,
            int flags, KRBCred krbCred, EncryptionKey subKey)
            throws GSSException {
        // Every constructor applies this same 1-to-3 range check; they differ only in which
        // MESSAGES entry reports the bad version.
        if (version != 1
                && version != 2
                && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[0],
                    new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        // apReq stays null here, which tells encode() to build the AP-REQ from these credential
        // parts instead of re-encoding a ready one.
        this.state = STATE_REQUEST;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.flags = flags;
        this.krbCred = krbCred;
        this.subKey = subKey;
    }

    /**
     * GssKrb5Token Constructor
     *
     * @param version
     * @param apReq
     * @throws GSSException
     */
    GssKrb5Token(int version, APReq apReq) throws GSSException {
        if (version != 1
                && version != 2
                && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[5],
                    new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        // With apReq set, encode() re-encodes this message as is and skips building an
        // authenticator.
        this.apReq = apReq;
        this.state = STATE_REQUEST;
    }

    /**
     * GssKrb5Token Constructor
     *
     * @param version
     * @param apRep
     * @exception GSSException
     */
    GssKrb5Token(int version, APRep apRep) throws GSSException {
        if (version != 1
                && version != 2
                && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[26],
                    new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        this.apRep = apRep;
        // A reply token built here is written by encode() with AP_REP_ID, provided apRep is
        // non-null.
        this.state = STATE_REPLY;
    }

    /**
     * GssKrb5Token Constructor
     *
     * @param version
     * @param krbError
     * @exception GSSException
     */
    GssKrb5Token(int version, KRBError krbError) throws GSSException {
        if (version != 1
                && version != 2
                && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[17],
                    new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        this.krbError = krbError;
        // An error token built here is written by encode() with KRB_ERROR_ID, provided krbError is
        // non-null.
        this.state = STATE_ERROR;
    }

    /**
     * GssKrb5Token Constructor
     *
     * @param version
     * @param buf
     * @param off
     * @param len
     * @exception GSSException
     */
    GssKrb5Token(int version, byte[] buf, int off, int len)
            throws GSSException {
        if (version != 1
                && version != 2
                && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[22],
                    new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        // The state is not set here, so it stays STATE_INITIAL; such a token is only useful
        // through copy(). For example, off 10 and len 50 copy buf[10] through buf[59] into
        // encodedToken.
        rawToken = buf;
        encodedToken = new byte[len];
        System.arraycopy(rawToken, off, encodedToken, 0, len);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.security.jgss.mech.krb5.Krb5Token#encode()
     */
    @Override
    byte[] encode() throws GSSException {
        byte[] token = null;
        byte[] tokenID = null;
        // Only version-1 tokens encode; other versions fail before any state is examined.
        if (version != 1) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[29],
                    new Integer[] { new Integer(version) });
        }
        try {
            if (state == STATE_REQUEST) {
                tokenID = AP_REQ_ID;

                // A request made from an APReq, such as one from copy(), already has its message,
                // so no new authenticator or timestamp is produced.
                if (apReq != null) {
                    token = apReq.asn1Encode();
                } else {
                    // The checksum is built first, so a failure in the channel-binding digest or
                    // in KRBCred encoding stops the request before the session key is used.
                    byte[] checksumValue = buildChecksumData();// checksum
                    // One KerberosTime instance supplies both the microsecond field and the
                    // timestamp, keeping the two consistent.
                    KerberosTime currentTime = new KerberosTime(true);
                    Realm realm = credentials.getClient().getRealm();
                    // Realm lookup falls back in order: the client principal's realm, then the
                    // configured default realm, then the server principal's realm.
                    if (realm == null) { // no realm information
                        // look for default realm
                        try {
                            realm = new Realm(Config.getInstance()
                                    .getDefaultRealm());
                        } catch (RealmException re) {
                            realm = null;
                        } catch (KrbException ke) {
                            realm = null;
                        }

                        if (realm == null) {
                            realm = credentials.getServer().getRealm();
                        }
                    }

                    authenticator = new Authenticator(realm, credentials
                            .getClient(), new Checksum(
                                    checksumValue,
                                    GssKrb5Token.CHECKSUM_TYPE),
                                    currentTime.getMicroSeconds(), currentTime, subKey,
                                    new Integer(sequenceNumber), null);
                    EncryptedData encAuth = null;
                    // The authenticator is encrypted under the ticket's session key, so only a
                    // holder of that key can read the checksum and subkey.
                    EncryptionKey sessionKey = credentials.getSessionKey();
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encAuth = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(),
                                11);
                    } else {
                        encAuth = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(),
                                11);
                    }
                    // The AP-REQ pairs the caller's AP options and ticket with the encrypted
                    // authenticator and is stored, so later getApReq calls return it.
                    apReq = new APReq(apOptions, credentials.getTicket(),
                            encAuth);
                    token = apReq.asn1Encode();
                }
            } else if (state == STATE_REPLY && apRep != null) {
                tokenID = AP_REP_ID;
                token = apRep.asn1Encode();
            } else if (state == STATE_ERROR && krbError != null) {
                tokenID = KRB_ERROR_ID;
                token = krbError.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0, GssKrb5Token.MESSAGES[28],
                        new Integer[] { new Integer(state) });
            }
            // Output layout: the 2-byte token ID, then the ASN.1 message with no length prefix
            // between them.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tokenID, 0, GssKrb5Token.TOKEN_ID_LENGTH);
            baos.write(token, 0, token.length);
            return baos.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), GssKrb5Token.MESSAGES[27],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[30],
                    new String[] { e.toString() });
        }
        // Reached only if throwGSSException returns without throwing.
        return null;
    }

    /**
     * copy
     *
     * @return a new token decoded from the encoded token bytes
     * @throws GSSException
     * @see com.ibm.security.jgss.mech.krb5.Krb5Token#copy()
     */
    @Override
    Krb5Token copy() throws GSSException {
        // Only version-2 tokens, which are built from raw bytes, can be copied; the results carry
        // version 3.
        if (version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[16],
                    new Integer[] { new Integer(version) });
        }
        try {
            byte[] tokenID = new byte[2];
            // The first two held bytes are the token ID and the rest is the ASN.1 message; a
            // 100-byte encodedToken gives a 2-byte ID and a 98-byte message. Fewer than two bytes
            // makes arraycopy throw, which becomes a FAILURE below.
            System.arraycopy(encodedToken, 0, tokenID, 0, tokenID.length);

            byte[] encodedTokenMsg = new byte[encodedToken.length - tokenID.length];
            System.arraycopy(encodedToken, tokenID.length, encodedTokenMsg, 0,
                    encodedTokenMsg.length);

            // Arrays.equals compares contents, so the ID must match both bytes of AP_REQ_ID,
            // including the trailing 0.
            if (Arrays.equals(tokenID, AP_REQ_ID)) { // AP-REQ
                return new GssKrb5Token(3, new APReq(encodedTokenMsg));
            } else if (Arrays.equals(tokenID, AP_REP_ID)) {// AP-REP
                return new GssKrb5Token(3, new APRep(encodedTokenMsg));
            } else if (Arrays.equals(tokenID, KRB_ERROR_ID)) { // KRB-ERROR
                return new GssKrb5Token(3, new KRBError(encodedTokenMsg));
            }
            // An unknown ID is reported as the two byte values joined as decimal text; bytes 4 and
            // 0 give "40".
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, GssKrb5Token.MESSAGES[15],
                    new String[] { Byte.toString(tokenID[0]) +
                            Byte.toString(tokenID[1]) });
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), GssKrb5Token.MESSAGES[13],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[14],
                    new String[] { e.toString() });
        }

        return null;
    }

    /**
     *
     * @return - state
     */
    int getState() {
        return this.state;
    }

    /**
     *
     * @return - APRep, if the current state is a reply state
     * @exception GSSException
     */
    APRep getApRep() throws GSSException {

        // Each getter returns its message only in the matching state and otherwise raises
        // UNAVAILABLE with the current state.
        if (state == STATE_REPLY) {
            return apRep;
        } else {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[21],
                    new Integer[] { new Integer(state) });
        }

        return null;
    }

    /**
     *
     * @return - APReq if the current state is in request state
     * @exception GSSException
     */
    APReq getApReq() throws GSSException {

        if (state == STATE_REQUEST) {
            return apReq;
        } else {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[18],
                    new Integer[] { new Integer(state) });
        }

        return null;
    }

    /**
     *
     * @return krbError if in correct state
     * @exception GSSException
     */
    KRBError getKrbError() throws GSSException {

        if (state == STATE_ERROR) {
            return krbError;
        } else {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[1],
                    new Integer[] { new Integer(state) });
        }

        return null;
    }

    /**
     * Processing for unsupported Tokens
     *
     * @return a byte array
     * @exception GSSException
     */
    byte[] getUnsupported() throws GSSException {
        // No token kind is supported here; the call always goes to throwGSSException, and null is
        // returned only if that returns.
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, GssKrb5Token.MESSAGES[3],
                new String[] { GssKrb5Token.MESSAGES[4] });

        return null;
    }

    /*
     * Builds the authenticator checksum: length, channel binding digest,
     * flags and the optional delegation token.
     */
    private byte[] buildChecksumData() throws GSSException {
        try {
            // Checksum layout: length 16, then the 16-byte binding digest, then flags, then, if
            // krbCred is set, a 2-byte type 1, a 2-byte length and the encoded KRBCred. parseToken
            // reads the first three as 4-byte fields.
            int checksumLength = GssKrb5Token.CHECKSUM_LENGTH;
            ByteArrayOutputStream checksumValue = new ByteArrayOutputStream();
            byte[] uint = null;
            uint = intToBytes(checksumLength);
            checksumValue.write(uint, 0, uint.length);
            byte[] binding = null;
            if (channelBindings == null) {
                // Without channel bindings the digest field is still written, so the header stays
                // HEADER_LENGTH bytes long.
                binding = ChannelBindingDigest.zeroDigest();
            } else {
                channelBindings.encodeBindings();
                binding = channelBindings.computeDigest();
            }
            checksumValue.write(binding, 0, binding.length);
            uint = intToBytes(flags);
            checksumValue.write(uint, 0, uint.length);

            if (krbCred != null) {
                // delegation token type
                uint = intToBytes(1, 2);
                checksumValue.write(uint, 0, uint.length);
                // delegation token
                byte[] delegToken = krbCred.asn1Encode();
                // Only two bytes are written for the length; for a 300-byte KRBCred the checksum
                // totals 24 + 4 + 300 = 328 bytes, which parseToken checks as 328 - 24 - 4 = 300.
                uint = intToBytes(delegToken.length, 2);
                checksumValue.write(uint, 0, 2);
                checksumValue.write(delegToken, 0, delegToken.length);
            }
            return checksumValue.toByteArray();

        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), GssKrb5Token.MESSAGES[24],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[25],
                    new String[] { e.toString() });
        }
        return null;
    }

    /**
     * parseToken
     *
     * @param token
     *            the checksum bytes to parse
     * @exception GSSException
     *                if the token is malformed
     */
    void parseToken(byte[] token) throws GSSException {
        // The length check comes before any field is read, so input shorter than 24 bytes is
        // rejected as DEFECTIVE_TOKEN before any copy can run past the end.
        if (token.length < GssKrb5Token.HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, GssKrb5Token.MESSAGES[8], new Integer[] {
                            new Integer(token.length),
                            new Integer(GssKrb5Token.HEADER_LENGTH) });
        }
        try {
            int off = 0;
            int checksumLen;
            // 16 byte check sum length
            checksumLen = readLittleEndianInt(token);
            if (checksumLen != CHECKSUM_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN,
                        0, MESSAGES[10] + checksumLen +
                                MESSAGES[9] + CHECKSUM_LENGTH);
            }
            off += 4;
            payload = new byte[checksumLen];
            // The digest bytes at offsets 4 through 19 become payload, and the flags follow at
            // offset 20.
            System.arraycopy(token, off, payload, 0, payload.length);
            off += checksumLen;
            byte[] tokenBytes = new byte[4];
            System.arraycopy(token, off, tokenBytes, 0, tokenBytes.length);
            flags = readLittleEndianInt(tokenBytes);
            off += 4;
            // optional Deleg Length if present use it to read the delegation
            // token
            if (token.length == HEADER_LENGTH) {
                // nothing to do
            } else {
                // A delegation field needs at least its 2-byte type and 2-byte length beyond the
                // header, so 25 to 27 bytes fall to the error branch below.
                if (token.length >= HEADER_LENGTH + 4) {
                    // read in the int length
                    off += 2;
                    tokenBytes = new byte[2];
                    System.arraycopy(token, off, tokenBytes, 0,
                            tokenBytes.length);
                    int length = readIntOfLength(tokenBytes, 2);
                    off += 2;
                    // check only one delegation token.
                    if (length != (token.length - HEADER_LENGTH - 4)) {
                        I18NException.throwGSSException(
                                GSSException.DEFECTIVE_TOKEN,
                                0, GssKrb5Token.MESSAGES[6],
                                new Integer[] {
                                        new Integer(length),
                                        new Integer(
                                                (token.length -
                                                        GssKrb5Token.HEADER_LENGTH -
                                                        4)) });
                    }
                    tokenBytes = new byte[length];
                    System
                            .arraycopy(token, off, tokenBytes, 0,
                                    tokenBytes.length);
                    // The delegation bytes are decoded as a KRBCred; decoding errors surface as a
                    // KrbException and become a FAILURE carrying its return code.
                    krbCred = new KRBCred(tokenBytes);
                } else if (token.length < HEADER_LENGTH + 4) {
                    I18NException.throwGSSException(
                            GSSException.DEFECTIVE_TOKEN, 0,
                            GssKrb5Token.MESSAGES[12], new Integer[] {
                                    new Integer(token.length),
                                    new Integer(HEADER_LENGTH + 4) });
                }
            }// checking for delegation token
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), GssKrb5Token.MESSAGES[11],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, GssKrb5Token.MESSAGES[7],
                    new String[] { e.toString() });
        }
    }

    /**
     * Get Authenticator
     *
     * @return - Authenticator object
     * @exception GSSException
     */
    Authenticator getAuthenticator() throws GSSException {

        // Only request tokens answer, and even then the result is null unless encode() built the
        // authenticator from credentials.
        if (state != STATE_REQUEST) {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[20],
                    new Integer[] { new Integer(state) });
        }

        return authenticator;
    }

    /**
     * get flags
     *
     * @return - flag
     * @exception GSSException
     */
    int getFlags() throws GSSException {

        // Beyond the request state, version 3 is required; copy() produces such tokens from AP-REQ
        // bytes, and their flags are 0 until parseToken sets them.
        if (state != STATE_REQUEST || version != 3) {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[19],
                    new Integer[] { new Integer(state), new Integer(version) });
        }

        return flags;
    }

    /**
     *
     * @return KRBCred
     * @exception GSSException
     */
    KRBCred getKrbCred() throws GSSException {
        // Needs the same request state and version 3; the result is null unless buildChecksumData
        // input or parseToken supplied a credential.
        if (state != STATE_REQUEST || version != 3) {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[2],
                    new Integer[] { new Integer(state), new Integer(version) });
        }

        return krbCred;
    }

    /**
     * getPayload byte array
     *
     * @return payload byte array
     * @exception GSSException
     */
    byte[] getPayload() throws GSSException {
        // Needs the same state and version rules as getFlags; the result stays null until
        // parseToken has run on this token.
        if (state != STATE_REQUEST || version != 3) {
            // state is not correct
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, GssKrb5Token.MESSAGES[23],
                    new Integer[] { new Integer(state), new Integer(version) });
        }

        return payload;
    }

    /**
     * Indexed by the throw sites above; each entry is run through decode once, when the class is
     * initialised.
     */
    private static final String[] MESSAGES = {
            /* 00 */decode(""),
            /* 01 */decode(""),
            /* 02 */decode(""),
            /* 03 */decode(""),
            /* 04 */decode(""),
            /* 05 */decode(""),
            /* 06 */decode(""),
            /* 07 */decode(""),
            /* 08 */decode(""),
            /* 09 */decode(""),
            /* 10 */decode(""),
            /* 11 */decode(""),
            /* 12 */decode(""),
            /* 13 */decode(""),
            /* 14 */decode(""),
            /* 15 */decode(""),
            /* 16 */decode(""),
            /* 17 */decode(""),
            /* 18 */decode(""),
            /* 19 */decode(""),
            /* 20 */decode(""),
            /* 21 */decode(""),
            /* 22 */decode(""),
            /* 23 */decode(""),
            /* 24 */decode(""),
            /* 25 */decode(""),
            /* 26 */decode(""),
            /* 27 */decode(""),
            /* 28 */decode(""),
            /* 29 */decode(""),
            /* 30 */decode("")
    };

    // XOR decoding of the stored message keys
    private static String decode(String s) {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
        // the key sequence repeats every five characters.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] ^= key;
        }
        // The result is interned, so equal texts share one String instance.
        return new String(chars).intern();
    }

}
