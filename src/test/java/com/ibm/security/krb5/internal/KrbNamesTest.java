/*
 * Checks the name, time, address and configuration types of the Kerberos layer. It covers
 * PrincipalName parsing, salt and DER round trip, and matching without a realm, along with realm
 * rejection codes. It also checks KerberosTime as GeneralizedTime cut to whole seconds,
 * HostAddress types for IPv4 and IPv6, and Config reading kdc and libdefaults values from
 * krb5.conf files. The Config test switches java.security.krb5.conf between two files, calls
 * Config.getInstance after each switch, and restores the earlier value in finally.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class KrbNamesTest {

    @Test
    void principalNameParsesEncodesAndDecodes() throws Exception {
        PrincipalName name = new PrincipalName("host/a.example@TEST.REALM");
        assertArrayEquals(new String[]{"host", "a.example"}, name.getNameStrings());
        assertEquals(new Realm("TEST.REALM"), name.getRealm());
        assertEquals("host/a.example@TEST.REALM", name.toString());
        // The salt joins the realm and every name component with no separators: TEST.REALM, then
        // host, then a.example.
        assertEquals("TEST.REALMhosta.example", name.getSalt());

        // The DER form holds only the name type and components, so the realm is passed in
        // separately when decoding.
        PrincipalName back = new PrincipalName(new DerInputStream(name.asn1Encode()), name.getRealm());
        assertEquals(name, back);
        assertEquals(PrincipalName.KRB_NT_PRINCIPAL, back.getNameType());

        PrincipalName noRealm = new PrincipalName("host/a.example");
        assertNull(noRealm.getRealmString());
        // A name without a realm matches one with the same components, although equals still tells
        // them apart; match fails when components differ or both realms are set and differ.
        assertTrue(noRealm.match(name));
        assertNotEquals(noRealm, name);
        assertFalse(new PrincipalName("host/b.example@TEST.REALM").match(name));
        assertFalse(new PrincipalName("host/a.example@OTHER").match(name));
    }

    @Test
    void badRealmsAreRefused() {
        // An empty realm after @ gives 601; a realm containing a slash gives 600.
        assertEquals(601, assertThrows(RealmException.class, () -> new PrincipalName("alice@")).returnCode());
        assertEquals(600, assertThrows(RealmException.class, () -> new Realm("A/B")).returnCode());
    }

    @Test
    void kerberosTimeIsGeneralizedTimeOfWholeSeconds() throws Exception {
        // The encoding keeps whole seconds, so 1781611200123 ms decodes to 1781611200000, while
        // getMicroSeconds keeps the 123 ms as 123000.
        KerberosTime time = new KerberosTime(1_781_611_200_123L);
        byte[] der = time.asn1Encode();
        // 0x18 is the GeneralizedTime tag; the text starts after the tag and one length byte.
        assertEquals(0x18, der[0]);
        assertEquals("20260616120000Z", new String(der, 2, der.length - 2, StandardCharsets.US_ASCII));
        assertEquals(1_781_611_200_000L, new KerberosTime(new DerInputStream(der)).getTime());
        assertEquals(123000, time.getMicroSeconds());
    }

    @Test
    void hostAddressesEncodeAndDecode() throws Exception {
        HostAddress v4 = new HostAddress(InetAddress.getByName("127.0.0.1"));
        HostAddress v6 = new HostAddress(InetAddress.getByName("::1"));
        // IPv4 gives address type 2 and IPv6 gives 24; a HostAddress built from type 2 and raw
        // bytes equals one built from InetAddress.
        assertEquals(2, v4.addrType);
        assertEquals(24, v6.addrType);
        HostAddresses both = new HostAddresses(new HostAddress[]{v4, v6});
        assertEquals(both, new HostAddresses(new DerInputStream(both.asn1Encode())));
        assertEquals(v4, new HostAddress(2, new byte[]{127, 0, 0, 1}));
    }

    @Test
    void configReadsRealmsAndDefaults(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("krb5.conf");
        Files.writeString(conf, String.join("\n",
                "# test configuration",
                "[libdefaults]",
                "  default_realm = TEST.REALM",
                "  noaddresses = false",
                "[realms]",
                "  TEST.REALM = {",
                "    kdc = 127.0.0.1:1",
                "    kdc = 127.0.0.1:2",
                "  }",
                "  OTHER = {",
                "    kdc = other:88",
                "  }"));
        Path empty = dir.resolve("empty.conf");
        Files.writeString(empty, "[libdefaults]\n");
        String old = System.getProperty("java.security.krb5.conf");
        try {
            System.setProperty("java.security.krb5.conf", conf.toString());
            Config config = Config.getInstance();
            assertEquals("TEST.REALM", config.getDefaultRealm());
            // Repeated kdc lines in one realm are joined in order with single spaces; libdefaults
            // is a section, not a realm, so it gives null.
            assertEquals("127.0.0.1:1 127.0.0.1:2", config.getDefault("kdc", "TEST.REALM"));
            assertEquals("other:88", config.getDefault("kdc", "OTHER"));
            assertNull(config.getDefault("kdc", "libdefaults"));
            // noaddresses = false turns addresses on; when the file lacks the key, useAddresses is
            // false.
            assertTrue(config.useAddresses());

            System.setProperty("java.security.krb5.conf", empty.toString());
            Config none = Config.getInstance();
            assertFalse(none.useAddresses());
            // With no default_realm, the call fails with 601 until resetDefaultRealm supplies a
            // realm.
            assertEquals(601, assertThrows(KrbException.class, none::getDefaultRealm).returnCode());
            none.resetDefaultRealm("OTHER");
            assertEquals("OTHER", none.getDefaultRealm());
        } finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
        }
    }
}
