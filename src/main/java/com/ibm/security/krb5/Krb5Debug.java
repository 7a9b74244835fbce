/*
 * Provides category-based debug tracing: a static bit set of enabled categories gates every
 * instance's output methods, which print to standard output with a category prefix, the instance
 * label and the current thread name. The bit set is filled once at class load. A privileged action
 * supplies the configuration string, parseConfig turns it into flags, and updateDescription then
 * builds the text that toString returns. Category constants index both the bit set and the name
 * table. All instances share the flags, so set, unset and any output failure change tracing for
 * every instance; a failure while printing replaces the flags with an empty set, turning tracing
 * off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * ALL and OFF are control values rather than printable categories: every out variant returns
     * early for them, while an ALL bit makes on(category) true for each category.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * LAST is the inclusive upper bound checked by isValidCategory; FLAG_COUNT is one more so
     * index 13 fits, and index 0 is never used.
     */
    public static final int LAST = 13;
    private static final int FLAG_COUNT = 14;
    /**
     * One bit per category constant; resets assign a fresh BitSet rather than clearing this one.
     */
    private static BitSet flags;
    /**
     * Raw configuration string read at class load; null means none was supplied, and it is set to
     * null after a load failure.
     */
    private static String config;
    /**
     * Cached summary rebuilt by updateDescription and returned unchanged by toString.
     */
    private static String description;
    /**
     * Indexed by category constant; each entry is the prefix printed before a trace line of that
     * category.
     */
    private static final String[] categoryNames;
    /**
     * Each instance owns its own encoder, used only by the byte-array variant of out.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String label;
    /**
     * Decoded message table; parseConfig, updateDescription and the error paths refer to entries
     * by fixed index.
     */
    private static final String[] strings;
    /**
     * Printed by parseConfig when a help token is seen, just before the process exits.
     */
    private static String usage;

    // Decodes the embedded string tables, then reads and applies the debug configuration.
    static {
        // Thirty-nine entries, indices 0 to 38, matching the highest index used elsewhere
        // (strings[38] in updateDescription).
        String[] table = new String[39];
        table[0] = decodeString(xorChars(""));
        table[1] = decodeString(xorChars(""));
        table[2] = decodeString(xorChars(""));
        table[3] = decodeString(xorChars(""));
        table[4] = decodeString(xorChars(""));
        table[5] = decodeString(xorChars(""));
        table[6] = decodeString(xorChars(""));
        table[7] = decodeString(xorChars(""));
        table[8] = decodeString(xorChars(""));
        table[9] = decodeString(xorChars(""));
        table[10] = decodeString(xorChars(""));
        table[11] = decodeString(xorChars(""));
        table[12] = decodeString(xorChars(""));
        table[13] = decodeString(xorChars(""));
        table[14] = decodeString(xorChars(""));
        table[15] = decodeString(xorChars(""));
        table[16] = decodeString(xorChars(""));
        table[17] = decodeString(xorChars(""));
        table[18] = decodeString(xorChars(""));
        table[19] = decodeString(xorChars(""));
        table[20] = decodeString(xorChars(""));
        table[21] = decodeString(xorChars(""));
        table[22] = decodeString(xorChars(""));
        table[23] = decodeString(xorChars(""));
        table[24] = decodeString(xorChars(""));
        table[25] = decodeString(xorChars(""));
        table[26] = decodeString(xorChars(""));
        table[27] = decodeString(xorChars(""));
        table[28] = decodeString(xorChars(""));
        table[29] = decodeString(xorChars(""));
        table[30] = decodeString(xorChars(""));
        table[31] = decodeString(xorChars(""));
        table[32] = decodeString(xorChars(""));
        table[33] = decodeString(xorChars(""));
        table[34] = decodeString(xorChars(""));
        table[35] = decodeString(xorChars(""));
        table[36] = decodeString(xorChars(""));
        table[37] = decodeString(xorChars(""));
        table[38] = decodeString(xorChars(""));
        strings = table;
        // The bit set must exist before parseConfig runs, since parsing sets bits in it.
        flags = new BitSet(FLAG_COUNT);
        String[] names = new String[FLAG_COUNT];
        names[0] = decodeString(xorChars(""));
        names[1] = decodeString(xorChars(""));
        names[2] = decodeString(xorChars(""));
        names[3] = decodeString(xorChars(""));
        names[4] = decodeString(xorChars(""));
        names[5] = decodeString(xorChars(""));
        names[6] = decodeString(xorChars(""));
        names[7] = decodeString(xorChars(""));
        names[8] = decodeString(xorChars(""));
        names[9] = decodeString(xorChars(""));
        names[10] = decodeString(xorChars(""));
        names[11] = decodeString(xorChars(""));
        names[12] = decodeString(xorChars(""));
        names[13] = decodeString(xorChars(""));
        categoryNames = names;
        String help = decodeString(xorChars(""));
        try {
            usage = help;
            // Reading through AccessController.doPrivileged lets the lookup succeed when callers
            // lack permission under a security manager.
            config = (String) AccessController.doPrivileged(new SystemPropertyAction());
            // Parsing comes before updateDescription because the description is derived from the
            // flags parsing sets.
            parseConfig();
            updateDescription();
        } catch (Exception e) {
            System.err.println(decodeString(xorChars("")) + e.toString());
            // On any load failure the KDC category is left enabled and the configuration is
            // discarded.
            flags.set(KDC);
            config = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null label is replaced by the empty string, so label is non-null for every constructed
     * instance.
     */
    public Krb5Debug(String label) {
        if (label != null) {
            this.label = label;
        } else {
            this.label = "";
        }
    }

    /**
     * Builds prefix, label, space, thread name, space, text. The thread name is left out only when
     * the label contains it at an index above 0: label "[x main]" with thread "main" gives indexOf
     * 3, so the name is dropped, but a label starting with "main" gives 0 and the name is still
     * appended.
     */
    public void out(final int category, final String text) {
        final String threadName = Thread.currentThread().getName();
        try {
            if ((category == ALL || category == OFF)) {
                return;
            }
            if (!on(category)) {
                return;
            }
            String threadedText = "";
            if (label != null) {
                threadedText = categoryNames[category]
                        + label + " "
                        + ((label.indexOf(threadName) > 0) ? ""
                                : threadName)
                        + " " + text;
            } else {
                threadedText = categoryNames[category] + " "
                        + ((label.indexOf(threadName) > 0) ? ""
                                : threadName)
                        + " " + text;
            }
            // Flushing after each line keeps trace lines in step with other output on the same
            // stream.
            System.out.println(threadedText);
            System.out.flush();
        } catch (Exception e) {
            // A printing failure prints the error, then swaps in an empty bit set, disabling all
            // categories for every instance, and refreshes the description.
            System.out.println(strings[0] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Same gating and layout as the text variant, but the payload is a hex dump of the bytes; a
     * null array prints a fixed marker line instead.
     */
    public void out(final int category, final byte[] bytes) {
        final String threadName = Thread.currentThread().getName();
        try {
            if (category == ALL || category == OFF) {
                return;
            }
            if (!on(category)) {
                return;
            }
            if (bytes == null) {
                System.out.println(label != null ? (categoryNames[category] + label + strings[21])
                        : (categoryNames[category] + strings[22]));
                System.out.flush();
                return;
            }
            // encodeBuffer produces a hex dump that can span several lines, all printed as one
            // call to println.
            final String outString = hexEncoder.encodeBuffer(bytes);
            String threadedText = "";
            if (label != null) {
                threadedText = categoryNames[category]
                        + label + " "
                        + ((label.indexOf(threadName) > 0) ? ""
                                : threadName)
                        + " " + outString;
            } else {
                threadedText = categoryNames[category] + " "
                        + ((label.indexOf(threadName) > 0) ? ""
                                : threadName)
                        + " " + outString;
            }
            System.out.println(threadedText);
            System.out.flush();
        } catch (Throwable e) {
            // Any Throwable, not only Exception, resets the flags here, and nothing is printed
            // about it.
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Uses a throwaway instance so the given label applies to this one call; a null label becomes
     * empty.
     */
    void outWithLabel(int category, byte[] b, String label) {
        new Krb5Debug(label).out(category, b);
    }

    /**
     * True when any category bit from ALL through UTIL, or TOOL, is set; the OFF bit is not
     * checked, so a set holding only OFF counts as off.
     */
    public static boolean on() {
        return (flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE)
                || flags.get(CONFIG) || flags.get(EXCEPTION)
                || flags.get(CRYPTO) || flags.get(AS)
                || flags.get(TGS) || flags.get(KTAB)
                || flags.get(RCACHE) || flags.get(UTIL) || flags
                    .get(TOOL));
    }

    /**
     * A category prints if its own bit or the ALL bit is set.
     */
    public static boolean on(int category) {
        return (flags.get(category) || flags.get(ALL));
    }

    /**
     * OFF replaces the bit set with an empty one; values outside 1 to 13 are ignored, so set(0) or
     * set(14) change nothing.
     */
    public synchronized void set(int category) {
        if (category == OFF) {
            flags = new BitSet(FLAG_COUNT);
        } else if (isValidCategory(category)) {
            flags.set(category);
        }
    }

    private boolean isValidCategory(int category) {
        return (category >= ALL && category <= LAST);
    }

    /**
     * unset(ALL) clears every category at once, unset(OFF) does nothing, and other valid
     * categories clear only their own bit.
     */
    public void unset(int category) {
        if (category == OFF) {
            return;
        }
        if (category == ALL) {
            flags = new BitSet(FLAG_COUNT);
        } else if (isValidCategory(category)) {
            flags.clear(category);
        }
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Starts from a fixed header. ALL takes precedence over individual bits, and no bits gives the
     * "off" suffix; otherwise one entry is appended per enabled category in a fixed order,
     * independent of the configuration's token order.
     */
    private static synchronized void updateDescription() {
        description = strings[38];
        if (flags.get(ALL)) {
            description += strings[32];
        } else if (!on()) {
            description += strings[29];
        } else {
            StringBuffer sb = new StringBuffer(description);
            if (flags.get(KDC)) {
                sb.append(strings[31]);
            }

            if (flags.get(CONFIG)) {
                sb.append(strings[27]);
            }

            if (flags.get(EXCEPTION)) {
                sb.append(strings[35]);
            }

            if (flags.get(CCACHE)) {
                sb.append(strings[36]);
            }

            if (flags.get(AS)) {
                sb.append(strings[33]);
            }

            if (flags.get(TGS)) {
                sb.append(strings[26]);
            }

            if (flags.get(CRYPTO)) {
                sb.append(strings[28]);
            }

            if (flags.get(KTAB)) {
                sb.append(strings[37]);
            }

            if (flags.get(RCACHE)) {
                sb.append(strings[25]);
            }

            if (flags.get(UTIL)) {
                sb.append(strings[34]);
            }

            if (flags.get(TOOL)) {
                sb.append(strings[30]);
            }

            // If the built text ends in a space, that space becomes a closing bracket, so the last
            // appended entry ends the list.
            int pos = sb.length() - 1;
            if (sb.charAt(pos) == ' ') {
                sb.setCharAt(pos, ']');
            } else {
                sb.append("");
            }

            description = sb.toString();
        }
    }

    /**
     * Prints only the exception's toString; the EXCEPTION category prints regardless of the flags,
     * other categories only when enabled.
     */
    public void out(int category, Exception exception) {
        if (exception == null) {
            return;
        }
        try {
            if (category != EXCEPTION && !on(category)) {
                return;
            }
            System.out.println(exception.toString());
            System.out.flush();
            return;
        } catch (Exception e) {
            System.out.println(strings[24] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
            return;
        }
    }

    /**
     * The header goes to standard output but printStackTrace writes to standard error, so the two
     * may interleave with other output unpredictably.
     */
    public void exception(int category, Exception exception) {
        if (exception == null) {
            return;
        }

        try {
            if (category != EXCEPTION && !on(category)) {
                return;
            }
            System.out.println(label != null ? (categoryNames[category]
                    + label) : (categoryNames[category]));
            exception.printStackTrace();
            System.out.flush();
        } catch (Exception e) {
            System.out.println(strings[23] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * A null configuration sets only the OFF bit and returns before the default below. Tokens are
     * split on the delimiter characters in strings[12] and matched case-insensitively. One token
     * clears everything and stops parsing; another sets ALL and stops, keeping bits from earlier
     * tokens. Unrecognised tokens are skipped.
     */
    private static void parseConfig() {
        if (config == null) {
            flags.set(OFF);
            return;
        }
        StringTokenizer tok = new StringTokenizer(config, strings[12]);
        while (tok.hasMoreTokens()) {
            String mode = tok.nextToken();
            if (mode.equalsIgnoreCase(strings[15])) {
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            if (mode.equalsIgnoreCase(strings[19])) {
                flags.set(ALL);
                break;
            }
            if (mode.equalsIgnoreCase(strings[8])) {
                flags.set(KDC);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[20])) {
                flags.set(CCACHE);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[13])) {
                flags.set(AS);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[2])) {
                flags.set(TGS);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[14])) {
                flags.set(CRYPTO);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[10])
                    || mode.equalsIgnoreCase(strings[9])) {
                flags.set(CONFIG);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[11])) {
                flags.set(KTAB);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[18])
                    || mode.equalsIgnoreCase(strings[6])) {
                flags.set(EXCEPTION);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[16])) {
                flags.set(RCACHE);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[1])) {
                flags.set(UTIL);
                continue;
            }
            if (mode.equalsIgnoreCase(strings[5])
                    || mode.equalsIgnoreCase(strings[17])) {
                flags.set(TOOL);
                continue;
            }
            // A help token prints the usage text and ends the whole process, even though this runs
            // during class initialisation.
            if (mode.equalsIgnoreCase(strings[4])
                    || mode.equalsIgnoreCase(strings[3])
                    || mode.equalsIgnoreCase("")
                    || mode.equalsIgnoreCase(strings[7])) {
                System.out.println(usage);
                System.out.flush();
                System.exit(0);
            }
        }
        // With no bit set, including after the clearing token, KDC becomes the default: a
        // configuration of only unknown tokens enables KDC tracing.
        if (flags.isEmpty()) {
            flags.set(KDC);
        }
    }

    // Single-character entries carry an extra XOR on their only character.
    private static char[] xorChars(String s) {
        // Only a one-character string receives this extra step; longer strings pass through
        // unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    // Reverses the per-character XOR (five-value rotating key) of an embedded string.
    private static String decodeString(char[] s) {
        // The key depends on the position modulo 5: index 7 gives 7 % 5 = 2 and so key 91, and
        // index 10 wraps back to key 100.
        for (int i = 0; i < s.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 68;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
        }
        String result = new String(s);
        // Interning makes equal decoded strings share one instance.
        result = result.intern();
        return result;
    }
}
