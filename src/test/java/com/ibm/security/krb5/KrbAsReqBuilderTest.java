/*
 * Runs AS exchanges against the TestRealm KDC through KrbAsReqBuilder. It covers password and
 * keytab logins, the pre-authentication retry, the return codes for wrong passwords or an unknown
 * principal, and failover between two KDCs. Each test calls TestRealm.get first so the realm runs
 * and java.security.krb5.conf names it. The login helper is also called from KdcDnsTest.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ccache.Credential;
import org.junit.jupiter.api.Test;

import javax.security.auth.kerberos.KeyTab;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class KrbAsReqBuilderTest {

    /**
     * Built through tgs() because the PrincipalName constructor throws a checked KrbException,
     * which a static field initializer cannot throw.
     */
    static final PrincipalName TGS = tgs();

    static PrincipalName tgs() {
        try {
            return new PrincipalName("krbtgt/TEST.REALM@TEST.REALM");
        } catch (KrbException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The calls go in this order: constructor, setTarget, then action; action returns the builder,
     * so results are read from it afterwards.
     */
    static KrbAsReqBuilder login(String name, String password) throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(name), password.toCharArray());
        builder.setTarget(TGS);
        return builder.action();
    }

    @Test
    void passwordLoginGivesCredentialsAndKeys() throws Exception {
        TestRealm.get();
        KrbAsReqBuilder builder = login("alice@TEST.REALM", "secret1");
        Credentials creds = builder.getCreds();
        assertEquals("alice@TEST.REALM", creds.getClient().toString());
        assertEquals(TGS, creds.getServer());
        assertEquals(18, creds.getSessionKey().getEType());
        Credential ccreds = builder.getCCreds();
        // The ccache form holds the same ticket, with an end time still in the future.
        assertTrue(ccreds.endTime.getTime() > System.currentTimeMillis());
        assertArrayEquals(creds.getTicket().asn1Encode(), ccreds.ticket.asn1Encode());

        EncryptionKey[] keys = builder.getKeys();
        // keys[0] must equal a key derived here from the default salt (realm plus name) for etype
        // 18, and keys[1] is the etype 17 key.
        assertEquals(EncryptionKey.acquireSecretKey("secret1".toCharArray(), "TEST.REALMalice", 18, null), keys[0]);
        assertEquals(17, keys[1].getEType());

        builder.destroy();
        // Reflection reads the private password field; after destroy it must hold seven zero
        // chars, the length of the password used.
        Field password = KrbAsReqBuilder.class.getDeclaredField("password");
        password.setAccessible(true);
        assertArrayEquals(new char[7], (char[]) password.get(builder));
    }

    @Test
    void preAuthenticationIsRetriedWithTheTimestamp() throws Exception {
        TestRealm.get();
        // bob requires pre-authentication, so credentials come back only if the builder answers
        // the first refusal with a timestamp request.
        assertEquals("bob@TEST.REALM", login("bob@TEST.REALM", "secret2").getCreds().getClient().toString());
    }

    @Test
    void wrongPasswordsFail() throws Exception {
        TestRealm.get();
        // bob's wrong password is caught in pre-authentication (24, invalid pre-authentication
        // data), while alice, who needs none, gets a different code; an unknown principal gives 6.
        assertEquals(24, assertThrows(KrbException.class, () -> login("bob@TEST.REALM", "wrong")).returnCode());
        assertEquals(31, assertThrows(KrbException.class, () -> login("alice@TEST.REALM", "wrong")).returnCode());
        assertEquals(6, assertThrows(KrbException.class, () -> login("nobody@TEST.REALM", "x")).returnCode());
    }

    @Test
    void keytabLogin() throws Exception {
        TestRealm realm = TestRealm.get();
        PrincipalName host = new PrincipalName("host/localhost@TEST.REALM");
        KrbAsReqBuilder builder = new KrbAsReqBuilder(host, KeyTab.getInstance(realm.keytab.toFile()));
        builder.setTarget(TGS);
        assertEquals(host, builder.action().getCreds().getClient());
    }

    @Test
    void aFailingKdcIsTriedLast() throws Exception {
        TestRealm realm = TestRealm.get();
        int closed;
        // Once the socket closes, connections to this port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String bad = "127.0.0.1:" + closed;
        String good = "127.0.0.1:" + realm.port;
        Path conf = realm.dir.resolve("two-kdcs.conf");
        // The closed port is listed before the live KDC, so the login has to move on to the second
        // entry.
        realm.writeKrb5Conf(conf, bad, good);
        System.setProperty("java.security.krb5.conf", conf.toString());
        try {
            KdcHostTracker.resetFailedHosts();
            assertNotNull(login("alice@TEST.REALM", "secret1").getCreds());
            assertTrue(KdcHostTracker.isFailedHost(bad));
            // getOrderedHosts puts the failed host after the working one.
            assertArrayEquals(new String[]{good, bad}, KdcHostTracker.getOrderedHosts(bad + " " + good));
        } finally {
            // Failed-host state outlives the call, so it is cleared both before and after, and
            // TestRealm.get restores the realm's configuration.
            KdcHostTracker.resetFailedHosts();
            TestRealm.get();
        }
    }
}
