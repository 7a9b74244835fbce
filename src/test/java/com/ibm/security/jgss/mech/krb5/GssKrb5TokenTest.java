package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestRealm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosDer;
import com.ibm.security.krb5.internal.KrbErrorTest;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class GssKrb5TokenTest {

    static final String HOST = "host/localhost@TEST.REALM";

    static Credentials serviceTicket() throws Exception {
        TestRealm.get();
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@TEST.REALM"), "secret1".toCharArray());
        builder.setTarget(new PrincipalName(HOST));
        return builder.action().getCreds();
    }

    static byte[] token(byte[] id, byte[] message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id);
        out.writeBytes(message);
        return out.toByteArray();
    }

    @Test
    void apReqTokenCarriesTicketAuthenticatorAndChecksum() throws Exception {
        Credentials creds = serviceTicket();
        GssKrb5Token token = new GssKrb5Token(1, new APOptions(), creds, 5, null, 0x3E, null, null);
        byte[] framed = token.wrapToken(token.encode());
        byte[] inner = Krb5Token.unwrapToken(framed, 0, framed.length);
        GssKrb5Token received = (GssKrb5Token) new GssKrb5Token(2, inner, 0, inner.length).copy();
        APReq apReq = received.getApReq();

        Subject subject = new Subject();
        subject.getPrincipals().add(new KerberosPrincipal(HOST));
        subject.getPrivateCredentials().add(KeyTab.getInstance(TestRealm.get().keytab.toFile()));
        EncryptionKey serviceKey = EncryptionKey.findKey(apReq.ticket.encPart.getEType(),
                ServiceCreds.fromSubject(subject, HOST).getEKeys());
        DerValue ticketPart = new DerInputStream(apReq.ticket.encPart.decrypt(serviceKey, 2)).getDerValue();
        EncryptionKey sessionKey = new EncryptionKey(KerberosDer.readFields(ticketPart.getData(), 11)[1]);
        assertEquals(creds.getSessionKey(), sessionKey);

        Authenticator authenticator = new Authenticator(apReq.authenticator.decrypt(sessionKey, 11));
        assertEquals(creds.getClient(), authenticator.cname);
        assertEquals(5, authenticator.seqNumber);
        received.parseToken(authenticator.cksum.getBytes());
        assertEquals(0x3E, received.getFlags());
        assertArrayEquals(new byte[16], received.getPayload());
        assertNull(received.getKrbCred());
    }

    @Test
    void replyAndErrorTokensCopyAsThemselves() throws Exception {
        EncryptionKey key = new EncryptionKey(new byte[16], 17, null);
        byte[] apRep = new DerValue((byte) 0x6F, KerberosDer.writeFields(KerberosDer.integer(5),
                KerberosDer.integer(15), new EncryptedData(key, new byte[4], 12).asn1Encode())).toByteArray();
        byte[] repToken = token(GssKrb5Token.AP_REP_ID, apRep);
        GssKrb5Token reply = (GssKrb5Token) new GssKrb5Token(2, repToken, 0, repToken.length).copy();
        assertEquals(GssKrb5Token.STATE_REPLY, reply.getState());
        assertArrayEquals(apRep, reply.getApRep().asn1Encode());

        byte[] krbError = KrbErrorTest.krbError();
        byte[] errToken = token(GssKrb5Token.KRB_ERROR_ID, krbError);
        GssKrb5Token error = (GssKrb5Token) new GssKrb5Token(2, errToken, 0, errToken.length).copy();
        assertArrayEquals(krbError, error.getKrbError().asn1Encode());
        assertThrows(GSSException.class, error::getApReq);

        assertThrows(GSSException.class, () -> new GssKrb5Token(4, repToken, 0, repToken.length));
        assertThrows(GSSException.class, () -> new GssKrb5Token(1, repToken, 0, repToken.length).copy());
        assertThrows(GSSException.class, reply::encode);
        byte[] unknown = token(new byte[]{9, 0}, apRep);
        assertThrows(GSSException.class, () -> new GssKrb5Token(2, unknown, 0, unknown.length).copy());
    }

    @Test
    void channelBindingsNeedTheHiddenDigestName() throws Exception {
        ChannelBindingDigest bindings = new ChannelBindingDigest(new ChannelBinding(
                InetAddress.getLoopbackAddress(), InetAddress.getLoopbackAddress(), new byte[]{1}));
        GssKrb5Token token = new GssKrb5Token(1, new APOptions(), serviceTicket(), 0, bindings, 0, null, null);
        assertThrows(GSSException.class, token::encode);
    }

    @Test
    void serviceCredsFromKeysOnlyOrNothing() throws Exception {
        KerberosKey key = new KerberosKey(new KerberosPrincipal(HOST), new byte[16], 17, 3);
        Subject keysOnly = new Subject();
        keysOnly.getPrivateCredentials().add(key);
        ServiceCreds creds = ServiceCreds.fromSubject(keysOnly, null);
        assertEquals(HOST, creds.getName());
        assertArrayEquals(new KerberosKey[]{key}, creds.getKKeys());
        assertEquals(new EncryptionKey(new byte[16], 17, 3), creds.getEKeys()[0]);
        assertNull(ServiceCreds.fromSubject(new Subject(), null));
    }

    @Test
    void keyCacheIsClearedAfterHalfTheInterval() throws Exception {
        KeyCache cache = new KeyCache("test", 2, 1);
        KeyCache.getKeys(cache)[0] = new Hashtable<>();
        KeyCache.getKeys(cache)[0].put(11, new byte[16]);
        assertSame(cache, KeyCache.getCaches().get("test"));
        for (int i = 0; i < 40 && KeyCache.getKeys(cache)[0] != null; i++) {
            Thread.sleep(100);
        }
        assertNull(KeyCache.getKeys(cache)[0]);
    }
}
