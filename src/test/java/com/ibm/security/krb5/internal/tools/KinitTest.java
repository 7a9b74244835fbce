/*
 * Runs the Kinit tool in a separate JVM against the test realm and checks its exit code and
 * output, then the cache it wrote, through klist. The kinit helper builds the command from the
 * running JVM's java binary and class path. It points KRB5_CONFIG at the realm's configuration and
 * KRB5CCNAME at the chosen cache file, and feeds the given text on standard input.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.TestRealm;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class KinitTest {

    /** Runs the tool as its README start does; returns its exit code and output. */
    static Object[] kinit(TestRealm realm, Path cache, String input, String... args) throws Exception {
        // Four fixed slots come before the tool's own arguments: the java binary, -cp, the class
        // path and the main class.
        String[] command = new String[4 + args.length];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Kinit.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("KRB5_CONFIG", realm.krb5Conf.toString());
        builder.environment().put("KRB5CCNAME", "FILE:" + cache);
        Process process = builder.start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input lets the tool see the end of its input, as happens when no
        // password text is given.
        process.getOutputStream().close();
        // Standard error is merged into this output, which is read to the end before waitFor. The
        // result holds the exit code, boxed as an Integer, followed by that text.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[]{process.waitFor(), output};
    }

    @Test
    void storesTheTgtThatKlistLists() throws Exception {
        TestRealm realm = TestRealm.get();
        Path cache = realm.dir.resolve("tool.cc");
        Object[] result = kinit(realm, cache, "secret1\n", "alice@TEST.REALM");
        assertEquals(0, result[0], (String) result[1]);
        assertTrue(((String) result[1]).contains("Stored krbtgt/TEST.REALM@TEST.REALM for alice@TEST.REALM"));
        String klist = realm.run("", "klist", "-c", "FILE:" + cache);
        assertTrue(klist.contains("Default principal: alice@TEST.REALM"), klist);
        assertTrue(klist.contains("krbtgt/TEST.REALM@TEST.REALM"), klist);

        KrbToolOptions options = new KrbToolOptions(new String[]{"alice@TEST.REALM"});
        assertEquals("TEST.REALM", options.getRealm());
        options.setRealm("OTHER.REALM");
        assertEquals("OTHER.REALM", options.getRealm());
    }

    @Test
    void failuresExitNonZeroWithTheReason() throws Exception {
        TestRealm realm = TestRealm.get();
        Path cache = realm.dir.resolve("failed.cc");
        Object[] wrong = kinit(realm, cache, "wrong\n", "bob@TEST.REALM");
        assertEquals(1, wrong[0]);
        assertTrue(((String) wrong[1]).contains("Pre-authentication information was invalid"), (String) wrong[1]);
        // With no arguments and empty input the tool also exits with 1, and its message starts
        // with "kinit: ".
        Object[] none = kinit(realm, cache, "", new String[0]);
        assertEquals(1, none[0]);
        assertTrue(((String) none[1]).contains("kinit: "), (String) none[1]);
    }
}
