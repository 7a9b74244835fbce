package com.ibm.security.jgss;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

public class DebugTest {

    /** Runs the action and returns what it printed to System.out. */
    public static String captureOut(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void setCategoryPrintsHexDumpAndUnsetSilencesIt() {
        Debug d = new Debug();
        d.set(Debug.OPTS_CAT_WRAP);
        assertTrue(d.on(Debug.OPTS_CAT_WRAP));
        String out = captureOut(() -> d.out(Debug.OPTS_CAT_WRAP, new byte[]{1, 2, 3}));
        assertEquals(1, out.lines().count());
        assertTrue(out.contains("0000: 01 02 03"), out);

        d.unset(Debug.OPTS_CAT_WRAP);
        assertFalse(d.on(Debug.OPTS_CAT_WRAP));
        assertEquals("", captureOut(() -> d.out(Debug.OPTS_CAT_WRAP, new byte[]{1})));
        assertTrue(d.toString().startsWith(Debug.class.getName()));
    }

    @Test
    void allOverridesCategoriesAndOffClearsThem() {
        Debug d = new Debug(new java.util.BitSet());
        assertFalse(d.on());
        d.set(Debug.OPTS_ALL);
        assertTrue(d.on(Debug.OPTS_CAT_MIC));
        assertEquals("", captureOut(() -> d.out(Debug.OPTS_ALL, "never printed")));
        d.set(Debug.OPTS_OFF);
        assertFalse(d.on());
        assertEquals("", captureOut(() -> d.out(Debug.OPTS_CAT_MIC, "off")));
    }
}
