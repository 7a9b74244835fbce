/*
 * Builds and sends a Kerberos AS-REQ for one client principal, authenticating with either a
 * password or a keytab, and exposes the reply's credentials and password-derived keys. A builder
 * starts in INIT, where setOptions, setTarget and setAddresses may be called; action() moves it to
 * REQ_OK. sendRequest then posts the request through KdcComm, retrying once with a
 * pre-authentication key when the KDC answers with code 24 or 25. applyPreAuth decrypts the reply
 * and accumulates its PA data. getCreds, getCCreds and getKeys work only in REQ_OK, and destroy
 * moves the builder to DESTROYED and zeroes its password copy.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAData.SaltAndParams;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

// ----------------------------------------------------------------------------
//
// CLASS:       KrbAsReqBuilder
//
// DESCRIPTION: This state machine implements the build of the AS-Request.
//
// ----------------------------------------------------------------------------

public class KrbAsReqBuilder {
    private KDCOptions options;
    private PrincipalName clientPrincipal;
    private PrincipalName target;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    /**
     * The builder's own copy of the password; the keytab constructor sets it to null, and the
     * password constructor sets keyTab to null.
     */
    private final char[] password;
    private final KeyTab keyTab;
    /**
     * PA data taken from the KDC error on a retry, then extended with the reply's PA data in
     * applyPreAuth; getKeys reads salts and parameters from it.
     */
    private PAData[] paData;

    int[] etypes;

    private KrbAsReq asReq;
    private KrbAsRep asRep;

    private static Krb5Debug debug;

    private void initClient(PrincipalName clientPrincipal)
            throws KrbException {
        try {
            // A principal without a realm takes the configured default realm, because KdcComm in
            // sendRequest is built from the realm string.
            if (clientPrincipal.getRealm() == null) {
                clientPrincipal.setRealm(Config.getInstance()
                                        .getDefaultRealm());
            }
        } catch (KrbException exc) {
            throw exc;
        }
        this.clientPrincipal = clientPrincipal;
        // Entering INIT here is what lets the setters and action() pass their checkState guards.
        state = BuilderState.INIT;
    }

    /**
     * Build KrbAsReq using credentials.
     */
    public KrbAsReqBuilder(PrincipalName clientPrincipal, char[] password)
            throws KrbException {
        initClient(clientPrincipal);
        // Cloned so destroy() can zero this copy without touching the caller's array; a null
        // password throws NullPointerException here.
        this.password = password.clone();
        keyTab = null;
    }

    /**
     * Build KrbAsReq using a keytab instead of a password.
     */
    public KrbAsReqBuilder(PrincipalName clientPrincipal, KeyTab keyTab)
            throws KrbException {
        initClient(clientPrincipal);
        this.keyTab = keyTab;
        password = null;
    }

    /**
     * Derives one key per default etype from the password, and works only after action(); with a
     * keytab it throws IllegalStateException. Etypes whose PA data gives a salt get a key from
     * that salt. The remaining etypes then use the last salt seen, or the principal's salt if
     * there was none. Example: with etypes [A, B] and a salt only for B, B uses its salt and A is
     * filled in with B's salt.
     */
    public EncryptionKey[] getKeys() throws KrbException {
        checkState(BuilderState.REQ_OK, strings[8]);

        if (password != null) {
            int[] requestedEtypes =
                EncryptionType.getDefaults(strings[7]);

            EncryptionKey[] keys = new EncryptionKey[requestedEtypes.length];
            String salt = null;

            for (int i = 0; i < requestedEtypes.length; i++) {
                SaltAndParams sp =
                    PAData.getSaltAndParams(requestedEtypes[i], paData);
                if (sp.salt != null) {
                    salt = sp.salt;
                    keys[i] = EncryptionKey.acquireSecretKey(password,
                            sp.salt,
                            requestedEtypes[i],
                            sp.params);
                }
            }

            if (salt == null) {
                // No salt provided, use the principal's
                salt = clientPrincipal.getSalt();
            }

            // Fill in gaps
            for (int i = 0; i < requestedEtypes.length; i++) {
                // Parameters are still looked up per etype, so a gap keeps its own params even
                // when it borrows another etype's salt.
                if (keys[i] == null) {
                    SaltAndParams sp =
                        PAData.getSaltAndParams(requestedEtypes[i], paData);
                    keys[i] = EncryptionKey.acquireSecretKey(password,
                            salt,
                            requestedEtypes[i],
                            sp.params);
                }
            }

            return keys;
        }
        throw new IllegalStateException(strings[6]);
    }

    // ------------------------------------------------------------------------
    //
    // METHOD:      setOptions
    //
    // DESCRIPTION: set KDC options for the AS-REQ.
    //
    // ARGUMENTS:   The KDC options.
    //
    // RETURNS:     None.
    //
    // ------------------------------------------------------------------------

    public void setOptions(KDCOptions arg) {
        // Setters pass only in INIT, so options cannot change once action() has sent the request.
        checkState(BuilderState.INIT, strings[1]);
        options = arg;
    }

    public void setTarget(PrincipalName target) {
        checkState(BuilderState.INIT, strings[9]);
        this.target = target;
    }

    // ------------------------------------------------------------------------
    //
    // METHOD:      setAddresses
    //
    // DESCRIPTION: for the client side: the network addresses of the client. For
    //              the server side: the list of addresses that must be checked
    //              against the addresses in the ticket. If the server does not
    //              perform such a check this field is NULL.
    //
    // ARGUMENTS:   The host addresses.
    //
    // RETURNS:     None.
    //
    // ------------------------------------------------------------------------

    public void setAddresses(HostAddresses addresses) {
        checkState(BuilderState.INIT, strings[0]);
        this.addresses = addresses;
    }

    /**
     * Chooses the requested etypes: the defaults for a password, or defaults computed against this
     * principal's keytab keys. Those keys are destroyed right after, since only their types are
     * needed here. ekey is null on the first attempt and holds the pre-auth key on a retry.
     */
    private KrbAsReq buildRequest(EncryptionKey ekey)
            throws KrbException, IOException {
        // Get requested encryption types.
        int[] requestedEtypes;
        if (password != null) {
            requestedEtypes = EncryptionType.getDefaults(strings[3]);
        } else {
            EncryptionKey[] keys =
                Krb5Util.keysFromJavaxKeyTab(keyTab, clientPrincipal);
            requestedEtypes = EncryptionType.getDefaultsForKeys(strings[2], keys);
            for (EncryptionKey key: keys) {
                key.destroy();
            }
        }

        return new KrbAsReq(
            ekey, options, clientPrincipal, target, startTime, endTime,
            renewTill, requestedEtypes, addresses);
    }

    /**
     * Decrypts the reply with the keytab or the password, then appends the reply's PA data after
     * any PA data kept from a retry. For example, 2 kept entries plus 1 from the reply give an
     * array of 3, with the reply's entry last.
     */
    private KrbAsReqBuilder applyPreAuth()
            throws KrbException, Asn1Exception, IOException {
        if (keyTab != null) {
            asRep.decryptUsingKeyTab(keyTab, asReq, clientPrincipal);
        } else {
            asRep.decryptUsingPassword(password, asReq, clientPrincipal);
        }

        // A reply without PA data leaves paData as sendRequest set it.
        if (asRep.getPA() == null) {
            return this;
        }

        if (paData == null || paData.length == 0) {
            paData = asRep.getPA();
        } else {
            int paDataLen = asRep.getPA().length;
            if (paDataLen > 0) {
                int paDataInitLen = paData.length;
                paData = Arrays.copyOf(paData, paData.length + paDataLen);
                System.arraycopy(asRep.getPA(), 0,
                        paData, paDataInitLen, paDataLen);
            }
        }
        return this;
    }

    /**
     * Loops until a reply is decoded. Only the first KrbException with code 24 or 25 triggers a
     * rebuild with a pre-auth key; any other code, or a second failure, is rethrown.
     */
    private KrbAsReqBuilder sendRequest()
            throws KrbException, IOException {
        boolean retry = false;
        EncryptionKey ekey = null;

        KdcComm comm =
            new KdcComm(clientPrincipal.getRealmString());

        for (;;) {
            try {
                asReq = buildRequest(ekey);
                byte[] asReqBytes = asReq.encode();

                byte[] replyBytes = comm.send(asReqBytes);

                asRep = new KrbAsRep(replyBytes);
                break;
            } catch (KrbException ke) {
                // see if this error code offers
                // information which will allow us to
                // retry the initial authentication exchange
                // with the returned information

                if (!retry) {
                    switch (ke.returnCode()) {
                    case 24: // preauthentication failed
                    case 25: // preauthentication required
                        debug.out(Krb5Debug.AS, strings[14]);

                        // Set before the key is built so that a second pre-auth error on the retry
                        // falls through to the rethrow instead of looping.
                        retry = true;
                        KRBError err = ke.getError();

                        if (password == null) {
                            EncryptionKey[] keys =
                                Krb5Util.keysFromJavaxKeyTab(
                                    keyTab, clientPrincipal);
                            // Picks the keytab key whose etype matches the error's etype; if none
                            // matches, ekey stays null and the retry is built without a key.
                            ekey = EncryptionKey.findKey(err.getEType(), keys);
                            // Keep a copy, the keytab keys are destroyed below
                            if (ekey != null) ekey = (EncryptionKey)ekey.clone();
                            for (EncryptionKey key2: keys) {
                                key2.destroy();
                            }
                        } else {

                            SaltAndParams sp =
                                PAData.getSaltAndParams(
                                    err.getEType(), err.getPA());

                            // When the error carries etype 0, the first default etype is used with
                            // null parameters. Both branches fall back to the principal's salt
                            // when the error's PA data gives none.
                            if (err.getEType() == 0) {
                                ekey = EncryptionKey.acquireSecretKey(password,
                                    sp.salt == null
                                            ? clientPrincipal.getSalt()
                                            : sp.salt,
                                    EncryptionType.getDefaults(strings[13])[0],
                                    null);
                            } else {
                                ekey = EncryptionKey.acquireSecretKey(password,
                                    sp.salt == null
                                            ? clientPrincipal.getSalt()
                                            : sp.salt,
                                    err.getEType(),
                                    sp.params);
                            }
                        }
                        // Kept so that applyPreAuth and getKeys can use the salts and parameters
                        // the KDC sent.
                        paData = err.getPA();
                        continue;
                    default:
                        break;
                    }
                }
                // Reached for non-retryable codes and for any failure after the one retry.
                throw ke;   // some other exception
            }
        }

        return this;
    }

    /**
     * The state becomes REQ_OK before sending, so even a failed send blocks a second action() call
     * on this builder.
     */
    public KrbAsReqBuilder action()
            throws KrbException, Asn1Exception, IOException {
        checkState(BuilderState.INIT, strings[5]);
        this.state = BuilderState.REQ_OK;
        return sendRequest().applyPreAuth();
    }

    public Credentials getCreds() throws Exception {
        checkState(BuilderState.REQ_OK, strings[12]);
        return asRep.getCreds();
    }

    /**
     * Return Credentials object with additional info as used by the
     * ccache implementation.
     */
    public Credential getCCreds() {
        checkState(BuilderState.REQ_OK, strings[4]);
        return asRep.getCCreds();
    }

    /**
     * Afterwards every checkState call fails, since every call site requires INIT or REQ_OK.
     */
    public void destroy() {
        this.state = BuilderState.DESTROYED;
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }

    private BuilderState state;
    /**
     * Throws IllegalStateException with a message that joins msg, the required state and fixed
     * text from strings.
     */
    private void checkState(BuilderState s, String msg) {
        if (state != s) {
            throw new IllegalStateException(
                msg + strings[11] + s + strings[10]);
        }
    }

    /**
     * Message and debug texts that the methods above pick by index; filled once by the static
     * block.
     */
    private static final String[] strings;

    static {
        String[] obfuscatedStrings;
        char[] chars;
        int length, offset;

        obfuscatedStrings = new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""};

        strings = obfuscatedStrings;
        // Each char is XORed with one of five keys chosen by its position mod 5, so position 7
        // uses the case 2 key; each result is interned and stored back at the same index.
        for (int i = 0; i < strings.length; i++) {
            chars = strings[i].toCharArray();
            length = chars.length;
            offset = 0;
            while (offset < length) {
                char oc = chars[offset];
                char key;
                switch (offset++ % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 54;
                        break;
                    default:
                        key = 115;
                        break;
                }
                // offset was already advanced in the switch, so offset-1 is the char just read.
                chars[offset-1] = (char)(oc ^ key);
            }
            obfuscatedStrings[i] = new String(chars).intern();
        }

        // Built after strings is filled, because its name joins entries 15 and 16 around the
        // loading thread's name.
        debug =
            new Krb5Debug(strings[15] + Thread.currentThread().getName()
                + strings[16]);
    }

}
