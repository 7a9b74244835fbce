package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's reply to an AS-REQ: an AS-REP ([APPLICATION 11] KDC-REP), whose
 * encrypted part the client's key opens, or a KRB-ERROR, thrown as a
 * KrbException that carries it.
 */
class KrbAsRep {

    private final PAData[] pa;
    private final PrincipalName cname;
    private final Ticket ticket;
    private final EncryptedData encPart;
    private Credentials creds;
    private Credential ccreds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue message = new DerInputStream(reply).getDerValue();
        if (message.getTag() == DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30)) {
            KRBError error = new KRBError(reply);
            throw new KrbException(error.getErrorCode(), error);
        }
        if (message.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 11)) {
            throw new Asn1Exception(906);
        }
        DerInputStream[] fields = KerberosDer.readFields(message.getData(), 7, 0, 1, 3, 4, 5, 6);
        pa = fields[2] == null ? null : PAData.parseSequence(fields[2]);
        cname = new PrincipalName(fields[4], new Realm(fields[3].getGeneralString()));
        ticket = new Ticket(fields[5]);
        encPart = new EncryptedData(fields[6]);
    }

    /** Opens the reply with the key of the password, salted as the reply's PA data or the client name says. */
    void decryptUsingPassword(char[] password, KrbAsReq asReq, PrincipalName client) throws KrbException, IOException {
        int etype = encPart.getEType();
        PAData.SaltAndParams sp = PAData.getSaltAndParams(etype, pa);
        decrypt(EncryptionKey.acquireSecretKey(password, sp.salt == null ? client.getSalt() : sp.salt,
                etype, sp.params), asReq);
    }

    /** Opens the reply with the client's key of the reply's etype from the keytab; KrbApErrException 45 if none. */
    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq asReq, PrincipalName client) throws KrbException, IOException {
        EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), Krb5Util.keysFromJavaxKeyTab(keyTab, client));
        if (key == null) {
            throw new KrbApErrException(45);
        }
        decrypt(key, asReq);
    }

    /** Reads the EncASRepPart; KrbApErrException 41 if its nonce is not the request's. */
    private void decrypt(EncryptionKey key, KrbAsReq asReq) throws KrbException, IOException {
        DerValue part = new DerInputStream(encPart.decrypt(key, 3)).getDerValue();
        DerInputStream[] fields = KerberosDer.readFields(part.getData(), 13, 0, 2, 4, 5, 7, 9, 10);
        EncryptionKey sessionKey = new EncryptionKey(fields[0]);
        if (fields[2].getInteger() != asReq.getAsReq().reqBody.nonce) {
            throw new KrbApErrException(41);
        }
        TicketFlags flags = new TicketFlags(fields[4]);
        KerberosTime authTime = new KerberosTime(fields[5]);
        KerberosTime startTime = fields[6] == null ? authTime : new KerberosTime(fields[6]);
        KerberosTime endTime = new KerberosTime(fields[7]);
        KerberosTime renewTill = fields[8] == null ? null : new KerberosTime(fields[8]);
        PrincipalName sname = new PrincipalName(fields[10], new Realm(fields[9].getGeneralString()));
        HostAddresses addresses = fields[11] == null ? null : new HostAddresses(fields[11]);
        creds = new Credentials(ticket, cname, sname, sessionKey);
        ccreds = new Credential(cname, sname, sessionKey, authTime, startTime, endTime, renewTill,
                false, flags, addresses, null, ticket, null);
    }

    /** The PA data of the reply, or null. */
    PAData[] getPA() {
        return pa;
    }

    Credentials getCreds() {
        return creds;
    }

    Credential getCCreds() {
        return ccreds;
    }
}
