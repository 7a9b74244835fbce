/*
 * Checks that Krb5Debug prints a category's output only while that category is set. Byte arrays
 * are printed as a hex dump with a character column. Exceptions print under EXCEPTION even with
 * OFF set. Output is captured through DebugTest.captureOut, and the exception method is checked by
 * swapping System.err and restoring it in finally.
 */
package com.ibm.security.krb5;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.ibm.security.jgss.DebugTest.captureOut;
import static org.junit.jupiter.api.Assertions.*;

class Krb5DebugTest {

    @Test
    void categoriesFollowSetAndUnset() {
        Krb5Debug d = new Krb5Debug("test");
        d.set(Krb5Debug.CCACHE);
        // set is called on an instance, but the static on check sees the change.
        assertTrue(Krb5Debug.on(Krb5Debug.CCACHE));
        String out = captureOut(() -> d.out(Krb5Debug.CCACHE, new byte[]{0x41, 0x42}));
        assertEquals(1, out.lines().count());
        // Two bytes give one line: offset 0000, the hex values 41 42, and their characters AB.
        assertTrue(out.contains("0000: 41 42") && out.contains("AB"), out);
        assertTrue(captureOut(() -> d.out(Krb5Debug.CCACHE, "hello")).contains("hello"));

        d.unset(Krb5Debug.CCACHE);
        assertFalse(Krb5Debug.on(Krb5Debug.CCACHE));
        assertEquals("", captureOut(() -> d.out(Krb5Debug.CCACHE, "hidden")));
        d.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
        // set(99) after OFF must not turn any output back on.
        d.set(99);
        assertFalse(Krb5Debug.on());
    }

    @Test
    void exceptionsPrintInTheirCategoryOrAlways() {
        Krb5Debug d = new Krb5Debug();
        d.set(Krb5Debug.OFF);
        Exception e = new IllegalStateException("boom");
        assertEquals("", captureOut(() -> d.out(Krb5Debug.AS, e)));
        // With OFF set, the exception still prints under EXCEPTION but not under AS, until ALL
        // turns AS on.
        assertTrue(captureOut(() -> d.out(Krb5Debug.EXCEPTION, e)).contains("boom"));
        d.set(Krb5Debug.ALL);
        assertTrue(captureOut(() -> d.out(Krb5Debug.AS, e)).contains("boom"));
        d.set(Krb5Debug.OFF);
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // exception writes to System.err, so err is captured here; the autoflushing PrintStream
        // makes the text readable right after the call.
        System.setErr(new PrintStream(err, true));
        try {
            d.exception(Krb5Debug.EXCEPTION, e);
        } finally {
            System.setErr(oldErr);
        }
        assertTrue(err.toString().contains("boom"));
    }
}
