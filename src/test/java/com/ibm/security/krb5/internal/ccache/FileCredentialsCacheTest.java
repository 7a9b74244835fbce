/*
 * Tests the file credentials cache against caches written and read by the realm's kinit, klist and
 * kvno tools. kinitCache runs kinit for alice into a named file in the realm's directory. klist
 * gives that tool's listing without the line naming the file, so the listings of two files can be
 * compared. Each test loads, builds or edits such files and checks what load, findTgt,
 * findCredential, addCredential, save and destroy give, including null for a missing or truncated
 * file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.TestRealm;
import com.ibm.security.krb5.internal.LoginOptions;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FileCredentialsCacheTest {

    static Path kinitCache(TestRealm realm, String name) throws Exception {
        Path cache = realm.dir.resolve(name);
        // The password goes in on standard input with its newline, and the FILE: prefix makes
        // kinit write to this path rather than to its default cache.
        realm.run("secret1\n", "kinit", "-c", "FILE:" + cache, "alice@TEST.REALM");
        return cache;
    }

    /** klist's listing of a cache, without its first line, which names the file. */
    static String klist(TestRealm realm, Path cache) throws Exception {
        String out = realm.run("", "klist", "-f", "-c", "FILE:" + cache);
        // If the output had no newline, indexOf gives -1 and the whole output is kept.
        return out.substring(out.indexOf('\n') + 1);
    }

    @Test
    void readsTheCacheThatKinitWrites() throws Exception {
        TestRealm realm = TestRealm.get();
        FileCredentialsCache cache = FileCredentialsCache.load(null, kinitCache(realm, "kinit.cc").toString());

        assertEquals("alice@TEST.REALM", cache.getPrincipal().toString());
        Credential tgt = cache.findTgt();
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", tgt.server.toString());
        assertEquals("alice@TEST.REALM", tgt.client.toString());
        assertEquals(18, tgt.key.getEType());
        assertTrue(tgt.endTime.getTime() > System.currentTimeMillis());
        assertTrue(tgt.flags.get(9), "initial");
        // assertSame shows that both lookups hand back the very object held in the cache; a
        // service with no ticket, such as host/localhost after kinit alone, gives null.
        assertSame(tgt, cache.findCredential(new PrincipalName("krbtgt/TEST.REALM"), new Realm("TEST.REALM")));
        assertNull(cache.findCredential(new PrincipalName("host/localhost"), new Realm("TEST.REALM")));
        LoginOptions forwardable = new LoginOptions();
        // With no options set the TGT still matches, but once option 1 is set the same lookup
        // gives null, so the options are checked against the stored ticket.
        assertSame(tgt, cache.findCredential(forwardable, new PrincipalName("krbtgt/TEST.REALM"), new Realm("TEST.REALM")));
        forwardable.set(1, true);
        assertNull(cache.findCredential(forwardable, new PrincipalName("krbtgt/TEST.REALM"), new Realm("TEST.REALM")));
    }

    @Test
    void savedCacheIsWhatKlistListsAndReadsBack() throws Exception {
        TestRealm realm = TestRealm.get();
        Path original = kinitCache(realm, "original.cc");
        Credential tgt = FileCredentialsCache.load(null, original.toString()).findTgt();

        Path saved = realm.dir.resolve("saved.cc");
        FileCredentialsCache cache = FileCredentialsCache.createFromFile(
                new PrincipalName("alice@TEST.REALM"), saved.toString());
        cache.addCredential(tgt);
        cache.save();
        // The first line of each listing names its own file and klist drops it, so equal listings
        // mean the saved file lists the same credentials.
        assertEquals(klist(realm, original), klist(realm, saved));

        Credential back = FileCredentialsCache.load(null, saved.toString()).getCredentials()[0];
        assertEquals(tgt.server, back.server);
        assertEquals(tgt.endTime.getTime(), back.endTime.getTime());
        assertEquals(tgt.key, back.key);
        assertEquals(tgt.flags.toInt(), back.flags.toInt());
        assertArrayEquals(tgt.ticket.asn1Encode(), back.ticket.asn1Encode());

        // destroy removes the file, and loading a path that no longer exists gives null rather
        // than an exception.
        cache.destroy();
        assertFalse(Files.exists(saved));
        assertNull(FileCredentialsCache.load(null, saved.toString()));
    }

    @Test
    void addedTicketReplacesOnlyTheOneForTheSameService() throws Exception {
        TestRealm realm = TestRealm.get();
        Path original = kinitCache(realm, "two.cc");
        // kvno adds a host/localhost ticket to the kinit cache, so the loop below copies two
        // credentials.
        realm.run("", "kvno", "-c", "FILE:" + original, "host/localhost@TEST.REALM");

        Path saved = realm.dir.resolve("two-saved.cc");
        FileCredentialsCache cache = FileCredentialsCache.createFromFile(
                new PrincipalName("alice@TEST.REALM"), saved.toString());
        for (Credential cred : FileCredentialsCache.load(null, original.toString()).getCredentials()) {
            cache.addCredential(cred);
        }
        cache.save();
        String listing = klist(realm, saved);
        assertTrue(listing.contains("krbtgt/TEST.REALM@TEST.REALM"), listing);
        assertTrue(listing.contains("host/localhost@TEST.REALM"), listing);
        // kvno also runs on the saved file, but the cache object is not reloaded from it, so the
        // count below is of the two copied credentials plus what addCredential did.
        realm.run("", "kvno", "-c", "FILE:" + saved, "host/localhost@TEST.REALM");

        Credential newer = FileCredentialsCache.load(null, kinitCache(realm, "newer.cc").toString()).findTgt();
        cache.addCredential(newer);
        // The newer TGT takes the old one's place: the count stays at 2 and the host ticket is
        // still found.
        assertEquals(2, cache.getCredentials().length);
        assertSame(newer, cache.findTgt());
        assertNotNull(cache.findCredential(new PrincipalName("host/localhost"), new Realm("TEST.REALM")));
    }

    @Test
    void headerTagsTheReaderDoesNotKnowAreSkipped() throws Exception {
        TestRealm realm = TestRealm.get();
        byte[] whole = Files.readAllBytes(kinitCache(realm, "plain.cc"));
        assertEquals(4, whole[1], "kinit writes version 0x0504, which has a header");
        // The header length is the big-endian short at bytes 2 and 3. The added 8-byte tag raises
        // it by 8, so a 12-byte header would be rewritten as the bytes 0 and 20.
        int headerLength = ((whole[2] & 0xFF) << 8) | (whole[3] & 0xFF);
        byte[] tagged = new byte[whole.length + 8];
        tagged[0] = 5;
        tagged[1] = 4;
        tagged[2] = (byte) ((headerLength + 8) >> 8);
        tagged[3] = (byte) (headerLength + 8);
        // tag 2 with four bytes of data, before the tags kinit wrote
        System.arraycopy(new byte[]{0, 2, 0, 4, 1, 2, 3, 4}, 0, tagged, 4, 8);
        // Everything after the four-byte prefix, which is the tags kinit wrote and then the rest
        // of the file, moves 8 bytes along to follow the added tag.
        System.arraycopy(whole, 4, tagged, 12, whole.length - 4);
        Path path = realm.dir.resolve("tagged.cc");
        Files.write(path, tagged);
        realm.run("", "klist", "-c", "FILE:" + path);

        FileCredentialsCache cache = FileCredentialsCache.load(null, path.toString());
        assertEquals("alice@TEST.REALM", cache.getPrincipal().toString());
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", cache.findTgt().server.toString());
    }

    @Test
    void truncatedCacheGivesNull() throws Exception {
        TestRealm realm = TestRealm.get();
        byte[] whole = Files.readAllBytes(kinitCache(realm, "whole.cc"));
        Path truncated = realm.dir.resolve("truncated.cc");
        // Keeping half the bytes cuts the file off inside its data, and load then gives null
        // instead of throwing.
        Files.write(truncated, Arrays.copyOf(whole, whole.length / 2));
        assertNull(FileCredentialsCache.load(null, truncated.toString()));
    }
}
