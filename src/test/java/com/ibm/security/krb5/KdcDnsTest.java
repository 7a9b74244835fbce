/*
 * Starts dnsmasq on a free loopback UDP port as the DNS server for the locator's lookups. It then
 * checks that SRV records give KDC addresses ordered by priority and that a TXT record maps a
 * domain to a realm. The realm's own KDC is published at priority 10 and a closed port at priority
 * 20, and a login with dns_lookup_kdc must reach the running KDC. startDns waits until the records
 * resolve; stopDns kills dnsmasq and calls TestRealm.get to point java.security.krb5.conf back at
 * the realm.
 */
package com.ibm.security.krb5;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** KDCs found through DNS: dnsmasq on a loopback port serves the SRV and TXT records. */
class KdcDnsTest {

    static Process dnsmasq;
    /**
     * A TCP port taken from a socket that is closed right after, so nothing listens on it.
     */
    static int closedPort;

    @BeforeAll
    static void startDns() throws Exception {
        TestRealm realm = TestRealm.get();
        int dnsPort;
        // Both sockets close before dnsmasq starts, which frees the UDP port for it to bind.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket tcp = new ServerSocket(0)) {
            dnsPort = udp.getLocalPort();
            closedPort = tcp.getLocalPort();
        }
        // -k keeps dnsmasq in the foreground so destroy stops it, and the empty configuration with
        // no resolv or hosts files makes it answer only the records given here.
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--port=" + dnsPort, "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--pid-file=",
                "--user=root",
                "--srv-host=_kerberos._tcp.TEST.REALM,localhost," + closedPort + ",20",
                "--srv-host=_kerberos._tcp.TEST.REALM,localhost," + realm.port + ",10",
                "--txt-record=_kerberos.test.domain,TEST.REALM")
                .redirectErrorStream(true).redirectOutput(realm.dir.resolve("dnsmasq.out").toFile()).start();
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dnsPort);
        // Polls up to 50 times, 100 ms apart (about five seconds), until the SRV lookup returns an
        // entry; if it never does, the tests fail on their assertions.
        for (int i = 0; i < 50 && KrbServiceLocator.getKerberosService("TEST.REALM").length == 0; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopDns() throws Exception {
        dnsmasq.destroy();
        System.clearProperty("java.naming.provider.url");
        TestRealm.get();
    }

    @Test
    void srvRecordsGiveTheKdcsInPriorityOrder() throws Exception {
        assertArrayEquals(new String[]{"localhost:" + TestRealm.get().port, "localhost:" + closedPort},
                KrbServiceLocator.getKerberosService("TEST.REALM"));
        // An unknown realm gives an empty array, not null, and a domain with no TXT record gives a
        // null realm.
        assertEquals(0, KrbServiceLocator.getKerberosService("NO.SUCH.REALM").length);
        assertEquals("TEST.REALM", KrbServiceLocator.getKerberosRealm("host.test.domain"));
        assertNull(KrbServiceLocator.getKerberosRealm("host.other.domain"));
    }

    @Test
    void loginFindsTheKdcThroughDns() throws Exception {
        TestRealm realm = TestRealm.get();
        Path conf = realm.dir.resolve("dns.conf");
        // dns_lookup_kdc is on and no [realms] kdc entry is written, so the KDC can only come from
        // the SRV records.
        Files.writeString(conf, String.join("\n", "[libdefaults]", " default_realm = TEST.REALM",
                " dns_lookup_kdc = true", ""));
        System.setProperty("java.security.krb5.conf", conf.toString());
        try {
            assertNotNull(KrbAsReqBuilderTest.login("alice@TEST.REALM", "secret1").getCreds());
            // A realm with no SRV records cannot be reached, so sending fails with KrbException.
            assertThrows(KrbException.class, () -> new KdcComm("NO.SUCH.REALM").send(new byte[]{0}));
        } finally {
            // Restores the realm's krb5.conf even when an assertion fails.
            TestRealm.get();
        }
    }
}
